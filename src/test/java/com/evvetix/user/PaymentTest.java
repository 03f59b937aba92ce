/*
 * Tests the payment screen against the in-process test server, whose store the tests seed with
 * cards, wallet values and trips before the screen is opened. Each test opens `PaymentActivity`
 * with one intent extra: the drawer, an invoice or sign-up. It then drives the card list, the
 * gateway spinner, the wallet switch and the top-up form, and checks both what the rows show and
 * what the store now holds. `janeCards` and `rowText` produce matching "id default" and "****last4
 * default" strings, so store state and screen state can be compared with one assertion each.
 * Billing approval and the offline switch change how server calls answer, so a test sets them
 * before the tap they should affect.
 */
package com.evvetix.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.server.Store;
import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.models.datamodels.PaymentGateway;
import com.evvetix.user.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment screen: cards, gateways, the wallet, skip. */
public class PaymentTest extends AppTestCase {

    private List<String> janeCards() {
        // Lists user u1's cards in the store's map iteration order, each as its id plus " default"
        // when `isDefault` is 1. For example, c1 as default and c2 not gives "[c1 default, c2]".
        return server.store().cards.values().stream().filter(card -> card.userId.equals("u1"))
                .map(card -> card.id + (card.isDefault == 1 ? " default" : "")).collect(Collectors.toList());
    }

    private Store.User jane() {
        return server.store().users.get("u1");
    }

    /** Opens the screen for Jane as the drawer does, with the given extra. */
    private PaymentActivity open(String extra) throws Exception {
        // Signing in first means the screen loads the cards of the signed-in user, u1, when it
        // starts.
        signIn();
        PaymentActivity payment = start(PaymentActivity.class, new Intent().putExtra(extra, true));
        // Waits for the first load to answer, so the rows exist before a test reads them.
        idle();
        return payment;
    }

    private static void idle() {
        // Treats the latest dialog no longer showing as the sign that the pending server call has
        // answered. Every caller runs it after an action that shows such a dialog.
        waitUntil("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static View row(Activity payment, int position) {
        // Looks the card list up by id on each call, so a row fetched after a reload reflects the
        // redrawn adapter.
        return row((RecyclerView) payment.findViewById(R.id.card_recycler_view), position);
    }

    private static String rowText(Activity payment, int position) {
        // Builds the same shape as `janeCards`: the shown card number plus " default" when the
        // row's selected mark is visible. For example, "****4242 default".
        View row = row(payment, position);
        return ((TextView) row.findViewById(R.id.tvCardNo)).getText()
                + (row.findViewById(R.id.ivSelected).getVisibility() == View.VISIBLE ? " default" : "");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsGatewaysWalletListedAndWalletUseSwitched() throws Exception {
        card("c1", "4242", 1);
        card("c2", "5555", 0);
        jane().wallet = 12.5;
        jane().isUseWallet = 1;
        PaymentActivity payment = open("is_click_inside_drawer");
        assertEquals("****4242 default|****5555", rowText(payment, 0) + "|" + rowText(payment, 1));
        Spinner gateways = payment.findViewById(R.id.spinnerPaymentGateWay);
        assertEquals("Card", ((PaymentGateway) gateways.getAdapter().getItem(0)).getName());
        // The wallet value of 12.5 is shown with two decimals and the currency, as "12.50 USD".
        assertEquals("12.50 USD", text(payment, R.id.tvWalletAmount));
        // The skip button only appears in the sign-up flow, so it stays hidden when the screen is
        // opened from the drawer.
        assertEquals(View.GONE, payment.findViewById(R.id.btnSkipPayment).getVisibility());

        // Each tap on the switch sends the new wallet-usage value to the server. The test waits on
        // the store, not on the switch's state.
        tap(payment, R.id.switchWalletUsed);
        waitUntil("the wallet not used", () -> jane().isUseWallet == 0);
        // Lets the first switch call finish before the second tap, so the two requests cannot
        // overlap.
        idle();
        tap(payment, R.id.switchWalletUsed);
        waitUntil("the wallet used", () -> jane().isUseWallet == 1);
    }

    @Test
    public void defaultCardChosenAndCardsDeleted() throws Exception {
        card("c1", "4242", 1);
        card("c2", "5555", 0);
        PaymentActivity payment = open("is_click_inside_drawer");
        // Tapping the body of a row, not its delete icon, makes that card the default.
        row(payment, 1).findViewById(R.id.llCreditCard).performClick();
        idle();
        // The store and the rows must agree: c2 is now default and c1 is not.
        assertEquals("[c1, c2 default]", janeCards().toString());
        assertEquals("****4242|****5555 default", rowText(payment, 0) + "|" + rowText(payment, 1));

        // deleting the default card makes the first one left the default
        row(payment, 1).findViewById(R.id.ivDelete).performClick();
        // Deleting first asks for confirmation in a `BigLabelDialog`. Nothing is sent until Yes is
        // tapped.
        tap(dialog(BigLabelDialog.class), R.id.btnYes);
        waitUntil("the card deleted", () -> janeCards().toString().equals("[c1 default]"));
        idle();
        assertEquals("****4242 default", rowText(payment, 0));

        // a card payment still owed: the pending dialog offers the support email
        Store.Trip unpaid = new Store.Trip();
        unpaid.id = "t1";
        unpaid.userId = "u1";
        unpaid.owed = 9.5;
        // An owed amount on a trip of u1 makes the server refuse the next card deletion with the
        // pending-payment error checked below.
        server.store().trips.put(unpaid.id, unpaid);
        // The support address used in the email intent is read from preferences, so it must be
        // stored before the refused deletion opens the dialog.
        PreferenceHelper.getInstance(payment).setAdminEmail(server.store().settings.adminEmail); // as the splash does
        row(payment, 0).findViewById(R.id.ivDelete).performClick();
        tap(dialog(BigLabelDialog.class), R.id.btnYes);
        BigLabelDialog pending = dialog(BigLabelDialog.class);
        assertEquals(payment.getString(R.string.error_code_464),
                ((TextView) pending.findViewById(R.id.tvDialogMessage)).getText().toString());
        tap(pending, R.id.btnYes);
        // Yes on the pending dialog starts a `SENDTO` intent whose mailto address is the stored
        // admin email.
        Intent email = shadowOf(payment).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@evvetix.example", email.getData().getSchemeSpecificPart());
        // The refused deletion leaves c1 in place and still default.
        assertEquals("[c1 default]", janeCards().toString());

        // opened from an invoice, choosing the default card returns there
        card("c3", "1234", 0);
        // The earlier sign-in still holds, so the screen is started directly with only the invoice
        // extra.
        PaymentActivity fromInvoice = start(PaymentActivity.class, new Intent().putExtra("is_from_invoice", true));
        idle();
        // Row 1 is c3 here, since c1 and c3 are the only cards left.
        row(fromInvoice, 1).findViewById(R.id.llCreditCard).performClick();
        // When opened from an invoice, picking a default card finishes the screen instead of
        // staying on the list.
        waitUntil("back to the invoice", fromInvoice::isFinishing);
        assertEquals("[c1, c3 default]", janeCards().toString());
    }

    @Test
    public void cardAddedThroughAddCard() throws Exception {
        PaymentActivity payment = open("is_click_inside_drawer");
        // With no cards the empty-list text is shown.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.tvNoItem).getVisibility());
        tap(payment, R.id.btnAddCard);
        // Add Card is started for a result, so the new card reaches this screen only through
        // `receiveResult` below.
        ShadowActivity.IntentForResult request = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(33, request.requestCode);
        AddCardActivity add = (AddCardActivity) startIntent(request.intent);
        // Each row breaks one rule: an expiry in the past, a CVV of two digits, and a card number
        // that is too short. `errorAt` names the field expected to carry the error for the same
        // index.
        String[][] refused = {{"4111 1111 1111", "01/20", "123"}, {"4111 1111 1111", "12/40", "12"}, {"4111 1111", "12/40", "123"}};
        int[] errorAt = {R.id.etCardExpiry, R.id.etCardCvv, R.id.etCardNumber};
        for (int i = 0; i < refused.length; i++) {
            // All three fields are retyped every time, so an error from an earlier row cannot
            // carry over.
            type(add, R.id.etCardNumber, refused[i][0]);
            type(add, R.id.etCardExpiry, refused[i][1]);
            type(add, R.id.etCardCvv, refused[i][2]);
            tap(add, R.id.btnSaveCard);
            assertNotNull(((EditText) add.findViewById(errorAt[i])).getError());
        }
        // None of the refused attempts reached the store.
        assertTrue(janeCards().isEmpty());

        // Only the number is retyped. The expiry "12/40" and CVV "123" left from the last refused
        // row are valid, so this save goes through.
        type(add, R.id.etCardNumber, "4111 1111 1111 1111");
        tap(add, R.id.btnSaveCard);
        waitUntil("the card saved", add::isFinishing);
        // Strips the " default" suffix from the first entry to get the bare card id.
        Store.Card saved = server.store().cards.get(janeCards().get(0).split(" ")[0]);
        // The saved card keeps the last four digits "1111", and its type comes out as Visa.
        assertEquals("1111 Visa", saved.lastFour + " " + saved.cardType);
        // Robolectric does not deliver activity results on its own, so the add screen's result
        // code and intent are handed back by hand.
        shadowOf(payment).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        // The first card added is shown as the default.
        assertEquals("****1111 default", rowText(payment, 0));
    }

    @Test
    public void walletTopUpDeclinedThenApprovedAndListed() throws Exception {
        card("c1", "4242", 1);
        PaymentActivity payment = open("is_click_inside_drawer");
        // The first tap only opens the top-up form. Later taps submit it.
        tap(payment, R.id.tvSubmitWalletAmount);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.llSubmitWalletAmount).getVisibility());
        // The empty string, zero and a lone dot are each refused with the same alert. The amount
        // is passed as the assertion message so a failure names the input.
        for (String amount : new String[]{"", "0", "."}) {
            type(payment, R.id.etWalletAmount, amount);
            tap(payment, R.id.tvSubmitWalletAmount);
            assertEquals(amount, payment.getString(R.string.msg_plz_enter_valid), alertMessage());
            // Dismissing the alert lets the next round read a fresh message.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // No HTTP caller can approve charges: only this test's own call below.
        okhttp3.Request approve = new okhttp3.Request.Builder().url(server.baseUrl() + "control/approve_charges")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), "{}")).build();
        // The charges stay unapproved after this call, which the decline below shows.
        new okhttp3.OkHttpClient().newCall(approve).execute().close();
        type(payment, R.id.etWalletAmount, "20");
        tap(payment, R.id.tvSubmitWalletAmount);
        // A declined charge shows the error_code_110 toast. The wallet stays at 0 and the charge
        // is still recorded, but unpaid.
        waitUntil("the decline", () -> payment.getString(R.string.error_code_110).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0.0, jane().wallet, 0);
        assertFalse(server.billing().charges().get(0).paid);

        // Approval is switched on through the billing object directly, not over HTTP.
        server.billing().approveCharges(true);
        // The form is still open with "20" in it, so this tap submits the same amount again.
        tap(payment, R.id.tvSubmitWalletAmount);
        waitUntil("the new balance", () -> "20.00 USD".equals(text(payment, R.id.tvWalletAmount)));
        assertEquals(View.GONE, payment.findViewById(R.id.llSubmitWalletAmount).getVisibility());
        assertEquals(20.0, jane().wallet, 0);
        // The second charge is made on c1, the only card and the default.
        assertEquals("c1", server.billing().charges().get(1).cardId);

        tap(payment, R.id.btnWalletHistory);
        Activity history = next(payment);
        assertTrue(history instanceof WalletHistoryActivity);
        ListView list = history.findViewById(R.id.lvWalletHistory);
        waitUntil("the history", () -> list.getAdapter().getCount() == 1);
        // Reads the texts of the first history row through the adapter's `getView`, with no view
        // to recycle.
        List<String> row = texts(list.getAdapter().getView(0, null, list));
        assertTrue(row.get(0).startsWith("Wallet top-up  20.00"));
        // The store keeps the date as an ISO instant. It is parsed here and formatted with the
        // screen's pattern in the JVM's default zone and locale, so the row's second text must
        // start with it.
        java.util.Date charged = java.util.Date.from(java.time.Instant.parse(server.store().walletHistory.get(0).date));
        assertTrue(row.get(1), row.get(1).startsWith(new java.text.SimpleDateFormat("EEE, d MMM yyyy h:mm a").format(charged)));
    }

    @Test
    public void signUpFlowSkipsOrLeaves() throws Exception {
        // An extra that is neither the drawer nor the invoice one puts the screen in its sign-up
        // mode.
        PaymentActivity payment = open("is_sign_up"); // neither from the drawer nor an invoice
        tap(payment, R.id.tvSubmitWalletAmount);
        type(payment, R.id.etWalletAmount, "20");
        tap(payment, R.id.tvSubmitWalletAmount);
        // With no card, a top-up is refused in the app before any charge reaches billing.
        assertEquals(payment.getString(R.string.msg_plz_add_credit_card), alertMessage());
        assertTrue(server.billing().charges().isEmpty());
        payment.onBackPressed(); // closes the wallet form first
        assertEquals(View.GONE, payment.findViewById(R.id.llSubmitWalletAmount).getVisibility());
        assertFalse(payment.isFinishing());
        // The second back press, with the form closed, finishes the screen.
        payment.onBackPressed();
        assertTrue(payment.isFinishing());

        PaymentActivity again = start(PaymentActivity.class, new Intent().putExtra("is_sign_up", true));
        idle();
        // Skip starts the main drawer screen and finishes this one.
        tap(again, R.id.btnSkipPayment);
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** A deleted card is not charged; a reload without a default redraws the rows; failed calls are told. */
    @Test
    public void deletedCardReloadAndFailures() throws Exception {
        card("c1", "4242", 1);
        PaymentActivity payment = open("is_click_inside_drawer");
        row(payment, 0).findViewById(R.id.ivDelete).performClick();
        tap(dialog(BigLabelDialog.class), R.id.btnYes);
        // Deleting the only card, which was the default, leaves u1 with no cards at all.
        waitUntil("the card deleted", () -> janeCards().isEmpty());
        idle();
        tap(payment, R.id.tvSubmitWalletAmount);
        type(payment, R.id.etWalletAmount, "20");
        tap(payment, R.id.tvSubmitWalletAmount);
        // The top-up is refused because no card is left, and billing stays empty.
        assertEquals(payment.getString(R.string.msg_plz_add_credit_card), alertMessage());
        assertTrue(server.billing().charges().isEmpty());

        card("c2", "5555", 1);
        PaymentActivity again = open("is_click_inside_drawer");
        // After the screen has loaded, the store is changed behind it: c2 loses its default flag
        // and c3 is added.
        server.store().cards.get("c2").isDefault = 0;
        card("c3", "1234", 0);
        tap(again, R.id.btnAddCard);
        // An OK result with no data makes the screen reload its cards. Without a default, both
        // rows are drawn unmarked.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("****5555|****1234", rowText(again, 0) + "|" + rowText(again, 1));

        // From here on server calls fail. Each `failsAndTells` names the endpoint whose failure
        // the given action should report to the user.
        RegressionTest.offline();
        SignInTest.failsAndTells("set_default_card", () -> row(again, 1).findViewById(R.id.llCreditCard).performClick());
        SignInTest.failsAndTells("set_wallet_usage", () -> again.findViewById(R.id.switchWalletUsed).performClick());
        tap(again, R.id.tvSubmitWalletAmount);
        type(again, R.id.etWalletAmount, "10");
        SignInTest.failsAndTells("add_wallet_amount", () -> again.findViewById(R.id.tvSubmitWalletAmount).performClick());
        row(again, 0).findViewById(R.id.ivDelete).performClick();
        SignInTest.failsAndTells("delete_card", () -> dialog(BigLabelDialog.class).findViewById(R.id.btnYes).performClick());
        // Even the first card load, run when the screen starts, reports its failure.
        SignInTest.failsAndTells("get_cards", () -> start(PaymentActivity.class, new Intent().putExtra("is_click_inside_drawer", true)));
    }
}
