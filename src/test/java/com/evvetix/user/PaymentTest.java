package com.evvetix.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.server.Store;
import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.models.datamodels.PaymentGateway;
import com.evvetix.user.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 51-56: cards, gateways and the wallet. */
public class PaymentTest extends AppTestCase {

    private Store.Card card(String id, String lastFour, String type, int isDefault) {
        Store.Card card = new Store.Card();
        card.id = id;
        card.userId = "u1";
        card.paymentToken = "tok_" + id;
        card.lastFour = lastFour;
        card.cardType = type;
        card.isDefault = isDefault;
        server.store().cards.put(id, card);
        return card;
    }

    private Store.User jane() {
        return server.store().users.get("u1");
    }

    /** Signs Jane in and opens the screen as the drawer does (fromDrawer) or as the sign-up flow does. */
    private PaymentActivity open(boolean fromDrawer) throws Exception {
        signIn();
        PaymentActivity payment = start(PaymentActivity.class,
                new Intent().putExtra("is_click_inside_drawer", fromDrawer));
        idle();
        return payment;
    }

    private static void idle() {
        waitUntil("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The card rows, laid out. */
    private static RecyclerView rows(Activity payment) {
        RecyclerView list = payment.findViewById(R.id.card_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list;
    }

    private static String row(Activity payment, int index) {
        View row = rows(payment).getChildAt(index);
        return ((TextView) row.findViewById(R.id.tvCardNo)).getText()
                + (row.findViewById(R.id.ivSelected).getVisibility() == View.VISIBLE ? " default" : "");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsGatewaysAndWalletListed() throws Exception {
        card("c1", "4242", "visa", 1);
        card("c2", "5555", "mastercard", 0);
        jane().wallet = 12.5;
        jane().isUseWallet = 1;
        PaymentActivity payment = open(true);
        assertEquals(2, rows(payment).getChildCount());
        assertEquals("****4242 default", row(payment, 0));
        assertEquals("****5555", row(payment, 1));
        Spinner gateways = payment.findViewById(R.id.spinnerPaymentGateWay);
        assertEquals("Card", ((PaymentGateway) gateways.getAdapter().getItem(0)).getName());
        assertEquals("12.50 USD", text(payment, R.id.tvWalletAmount));
        assertTrue(((SwitchCompat) payment.findViewById(R.id.switchWalletUsed)).isChecked());
        assertEquals(View.GONE, payment.findViewById(R.id.tvNoItem).getVisibility());
        assertEquals(View.GONE, payment.findViewById(R.id.btnSkipPayment).getVisibility());
    }

    @Test
    public void defaultCardChosenAndCardsDeleted() throws Exception {
        card("c1", "4242", "visa", 1);
        card("c2", "5555", "mastercard", 0);
        PaymentActivity payment = open(true);
        rows(payment).getChildAt(1).findViewById(R.id.llCreditCard).performClick();
        idle();
        assertEquals(1, server.store().cards.get("c2").isDefault);
        assertEquals(0, server.store().cards.get("c1").isDefault);
        assertEquals("****5555 default", row(payment, 1));
        assertEquals("****4242", row(payment, 0));

        // deleting the default card makes the first one left the default
        rows(payment).getChildAt(1).findViewById(R.id.ivDelete).performClick();
        tap(dialog(BigLabelDialog.class), R.id.btnYes);
        waitUntil("the card deleted", () -> !server.store().cards.containsKey("c2")
                && server.store().cards.get("c1").isDefault == 1);
        idle();
        assertEquals(1, rows(payment).getChildCount());
        assertEquals("****4242 default", row(payment, 0));

        // a payment still owed on the card: the pending dialog offers the support email
        Store.Trip unpaid = new Store.Trip();
        unpaid.id = "t1";
        unpaid.userId = "u1";
        unpaid.owed = 9.5;
        server.store().trips.put(unpaid.id, unpaid);
        PreferenceHelper.getInstance(payment).setAdminEmail(server.store().settings.adminEmail);
        rows(payment).getChildAt(0).findViewById(R.id.ivDelete).performClick();
        tap(dialog(BigLabelDialog.class), R.id.btnYes);
        BigLabelDialog pending = dialog(BigLabelDialog.class);
        assertEquals(payment.getString(R.string.error_code_464),
                ((TextView) pending.findViewById(R.id.tvDialogMessage)).getText().toString());
        tap(pending, R.id.btnYes);
        Intent email = shadowOf(payment).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@evvetix.example", email.getData().getSchemeSpecificPart());
        assertTrue(server.store().cards.containsKey("c1"));
    }

    @Test
    public void defaultCardChosenFromInvoiceReturns() throws Exception {
        card("c1", "4242", "visa", 1);
        card("c2", "5555", "mastercard", 0);
        signIn();
        PaymentActivity payment = start(PaymentActivity.class, new Intent().putExtra("is_from_invoice", true));
        idle();
        rows(payment).getChildAt(1).findViewById(R.id.llCreditCard).performClick();
        waitUntil("back to the invoice", payment::isFinishing);
        assertEquals(1, server.store().cards.get("c2").isDefault);
    }

    @Test
    public void cardAddedThroughAddCard() throws Exception {
        PaymentActivity payment = open(false);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.tvNoItem).getVisibility());
        tap(payment, R.id.btnAddCard);
        ShadowActivity.IntentForResult request = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(33, request.requestCode);
        AddCardActivity add = (AddCardActivity) startIntent(request.intent);

        type(add, R.id.etCardNumber, "4111 1111 1111");
        type(add, R.id.etCardExpiry, "01/20");
        type(add, R.id.etCardCvv, "12");
        tap(add, R.id.btnSaveCard);
        assertNotNull(((EditText) add.findViewById(R.id.etCardExpiry)).getError());
        type(add, R.id.etCardExpiry, "12/40");
        tap(add, R.id.btnSaveCard);
        assertNotNull(((EditText) add.findViewById(R.id.etCardCvv)).getError());
        type(add, R.id.etCardNumber, "4111 1111");
        type(add, R.id.etCardCvv, "123");
        tap(add, R.id.btnSaveCard);
        assertNotNull(((EditText) add.findViewById(R.id.etCardNumber)).getError());
        assertTrue(server.store().cards.isEmpty());

        type(add, R.id.etCardNumber, "4111 1111 1111 1111");
        tap(add, R.id.btnSaveCard);
        waitUntil("the card saved", add::isFinishing);
        Store.Card saved = server.store().cards.values().iterator().next();
        assertEquals("1111", saved.lastFour);
        assertEquals("Visa", saved.cardType);
        shadowOf(payment).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        assertEquals("****1111 default", row(payment, 0));
        assertEquals(payment.getString(R.string.text_continue_or_next), text(payment, R.id.btnSkipPayment));
    }

    @Test
    public void walletUsageSwitched() throws Exception {
        PaymentActivity payment = open(true);
        tap(payment, R.id.switchWalletUsed);
        waitUntil("the wallet used", () -> jane().isUseWallet == 1);
        idle();
        tap(payment, R.id.switchWalletUsed);
        waitUntil("the wallet not used", () -> jane().isUseWallet == 0);
    }

    @Test
    public void walletTopUpDeclinedThenApprovedAndListed() throws Exception {
        card("c1", "4242", "visa", 1);
        PaymentActivity payment = open(true);
        tap(payment, R.id.tvSubmitWalletAmount);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.llSubmitWalletAmount).getVisibility());
        type(payment, R.id.etWalletAmount, "20");
        tap(payment, R.id.tvSubmitWalletAmount);
        waitUntil("the decline", () -> payment.getString(R.string.error_code_110).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0.0, jane().wallet, 0);
        assertFalse(server.billing().charges().get(0).paid);

        server.billing().approveCharges(true);
        tap(payment, R.id.tvSubmitWalletAmount);
        waitUntil("the new balance", () -> "20.00 USD".equals(text(payment, R.id.tvWalletAmount)));
        assertEquals(View.GONE, payment.findViewById(R.id.llSubmitWalletAmount).getVisibility());
        assertEquals(20.0, jane().wallet, 0);
        assertEquals("c1", server.billing().charges().get(1).cardId);

        tap(payment, R.id.btnWalletHistory);
        Activity history = next(payment);
        assertTrue(history instanceof WalletHistoryActivity);
        ListView list = history.findViewById(R.id.lvWalletHistory);
        waitUntil("the history", () -> list.getAdapter().getCount() == 1);
        assertTrue(texts(list.getAdapter().getView(0, null, list)).get(0).startsWith("Wallet top-up  20.00"));
    }

    @Test
    public void walletTopUpRefusedOnScreen() throws Exception {
        PaymentActivity payment = open(true);
        tap(payment, R.id.tvSubmitWalletAmount);
        type(payment, R.id.etWalletAmount, "20");
        tap(payment, R.id.tvSubmitWalletAmount);
        assertEquals(payment.getString(R.string.msg_plz_add_credit_card), alertMessage());

        card("c1", "4242", "visa", 1);
        PaymentActivity withCard = start(PaymentActivity.class, new Intent().putExtra("is_click_inside_drawer", true));
        idle();
        tap(withCard, R.id.tvSubmitWalletAmount);
        for (String amount : new String[]{"", "0", "."}) {
            type(withCard, R.id.etWalletAmount, amount);
            tap(withCard, R.id.tvSubmitWalletAmount);
            assertEquals(amount, withCard.getString(R.string.msg_plz_enter_valid), alertMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertTrue(server.billing().charges().isEmpty());
        // back closes the form first
        withCard.onBackPressed();
        assertEquals(View.GONE, withCard.findViewById(R.id.llSubmitWalletAmount).getVisibility());
        assertFalse(withCard.isFinishing());
    }

    @Test
    public void skipOrContinueFromSignUp() throws Exception {
        PaymentActivity payment = open(false);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.btnSkipPayment).getVisibility());
        tap(payment, R.id.btnSkipPayment);
        Intent home = shadowOf(payment).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(payment.isFinishing());

        PaymentActivity again = start(PaymentActivity.class, new Intent().putExtra("is_click_inside_drawer", false));
        idle();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
