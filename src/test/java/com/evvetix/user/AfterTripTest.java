/*
 * Tests the screens shown after a finished trip. The server takes the trip through acceptance,
 * status changes and completion before the home activity opens, so the app resumes straight into
 * the invoice fragment. openInvoice and openFeedback set the shared home and trip fields. shown
 * waits for a fragment by tag until a given view inside it is displayed. Expected fares and
 * distances come from the server's Store trip, so they follow whatever the server computed.
 */
package com.evvetix.user;

import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.evvetix.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The invoice and the feedback after a completed trip. */
public class AfterTripTest extends AppTestCase {
    /**
     * Must be set before shown is called, because shown looks fragments up in its fragment
     * manager.
     */
    private MainDrawerActivity home;
    /**
     * The live Store object. Its rating fields are read after the app's call, so they reflect what
     * the server recorded.
     */
    private Store.Trip trip;

    /** Jane's cash trip with driver p1 (Daniel Reyes) has ended; she opens the app, which resumes into the invoice. */
    private Fragment openInvoice() throws Exception {
        signIn();
        // With argument 1 the invoice shows cash payment. The card test passes 0 and sees a
        // pending card payment.
        String tripId = bookTrip(1);
        server.acceptTrip(tripId, "p1");
        // Applies statuses 2, 4 and 6 in that order before completing the trip.
        for (int status : new int[]{2, 4, 6}) {
            server.setStatus(tripId, status);
        }
        server.completeTrip(tripId);
        trip = server.store().trip(tripId);
        home = openHome();
        return shown("InvoiceFragment", R.id.tvInvoiceTotal);
    }

    private Fragment openFeedback() throws Exception {
        openInvoice().getView().findViewById(R.id.btnInvoiceDone).performClick();
        return shown("FeedbackFragment", R.id.tvDriverFullName);
    }

    private Fragment shown(String tag, int id) {
        // A one-element array lets the lambda keep the fragment it found, since a lambda can only
        // capture effectively final locals.
        Fragment[] shown = new Fragment[1];
        // The fragment can be attached before its layout is shown. The wait therefore also
        // requires the view and the given child to be displayed.
        waitUntil(tag, () -> (shown[0] = home.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && shown[0].getView() != null && shown[0].getView().findViewById(id).isShown());
        return shown[0];
    }

    @Test
    public void invoiceShowsTheFareThenLeadsToFeedback() throws Exception {
        List<String> invoice = texts(openInvoice().getView());
        // Locale.US fixes a dot decimal separator and two places, so a distance of 3.456 gives
        // "3.46 km".
        String distance = String.format(Locale.US, "%.2f km", trip.distance);
        assertEquals(Arrays.asList(home.getString(R.string.text_payment_with_cash), trip.invoiceNumber, distance, "1 min"),
                invoice.subList(0, 4));
        // Finds the base price label and checks the text after it, which must end with 3.00
        // whatever currency prefix it carries.
        assertTrue(invoice.toString(), invoice.get(invoice.indexOf(home.getString(R.string.text_invoice_base_price)) + 1).endsWith("3.00"));
        // The total is the second-to-last text in the invoice view.
        assertTrue(invoice.toString(), invoice.get(invoice.size() - 2).endsWith(String.format(Locale.US, "%.2f", trip.total)));

        home.getSupportFragmentManager().findFragmentByTag("InvoiceFragment").getView().findViewById(R.id.btnInvoiceDone).performClick();
        List<String> feedback = texts(shown("FeedbackFragment", R.id.tvDriverFullName).getView());
        // The feedback header repeats the driver name, distance and duration shown on the invoice.
        assertEquals(Arrays.asList("Daniel Reyes", distance, "1 min"), feedback.subList(0, 3));
    }

    @Test
    public void unpaidCardTripIsPaidFromTheInvoiceFirst() throws Exception {
        signIn();
        Store.Card card = new Store.Card();
        card.id = "c1";
        card.userId = "u1";
        card.lastFour = "4242";
        card.isDefault = 1;
        server.store().cards.put(card.id, card);
        String tripId = bookTrip(0);
        server.acceptTrip(tripId, "p1");
        for (int status : new int[]{2, 4, 6}) {
            server.setStatus(tripId, status);
        }
        server.completeTrip(tripId);
        home = openHome();
        Fragment invoice = shown("InvoiceFragment", R.id.tvInvoiceTotal);
        // The charge has not gone through, so the invoice shows payment pending. Done must then
        // open the payment screen instead of feedback.
        assertTrue(texts(invoice.getView()).contains(home.getString(R.string.text_payment_pending)));
        invoice.getView().findViewById(R.id.btnInvoiceDone).performClick();
        android.content.Intent payment = shadowOf(home).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.getBooleanExtra("is_from_invoice", false));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("FeedbackFragment"));

        // Paid with the card (set_default_card retries the charge), back on the invoice.
        server.billing().approveCharges(true);
        org.json.JSONObject body = new org.json.JSONObject().put("type", 10).put("user_id", "u1").put("card_id", "c1")
                .put("token", home.sessionPrefs.getToken());
        // Sent directly in place of the payment screen, with the token from the app's session
        // prefs so the server treats it as the signed-in user.
        com.evvetix.user.network.ApiClient.getClient().create(com.evvetix.user.network.ApiService.class)
                .setDefaultCard(com.evvetix.user.network.ApiClient.toRequestBody(body)).execute();
        invoice.onResume(); // back from the payment screen
        // After resuming, the invoice shows card payment once the charge has succeeded.
        waitUntil("paid", () -> texts(invoice.getView()).contains(home.getString(R.string.text_payment_with_card)));
        invoice.getView().findViewById(R.id.btnInvoiceDone).performClick();
        shown("FeedbackFragment", R.id.tvDriverFullName);
    }

    @Test
    public void favouriteDriverIsAddedThenRemoved() throws Exception {
        Fragment feedback = openFeedback();
        ImageView icon = feedback.getView().findViewById(R.id.ivFavourites);
        Store.User jane = server.store().users.get("u1");
        // Each click toggles the favourite on the server. The first click adds the driver and the
        // second removes them.
        feedback.getView().findViewById(R.id.llFavourite).performClick();
        waitUntil("added", () -> jane.favouriteDriverIds.contains("p1"));
        // Compares the drawable resource Robolectric recorded, because the icon changes only after
        // the server replies.
        waitUntil("filled icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_fill);
        feedback.getView().findViewById(R.id.llFavourite).performClick();
        waitUntil("removed", () -> jane.favouriteDriverIds.isEmpty());
        waitUntil("outline icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_strock);
    }

    @Test
    public void ratingIsRequiredThenSentAndTheMapOpens() throws Exception {
        Fragment feedback = openFeedback();
        // Without a rating, Done only shows a toast and sends nothing.
        feedback.getView().findViewById(R.id.btnFeedBackDone).performClick();
        assertEquals(home.getString(R.string.msg_give_ratting), ShadowToast.getTextOfLatestToast());

        ((RatingBar) feedback.getView().findViewById(R.id.ratingBar)).setRating(4);
        ((android.widget.EditText) feedback.getView().findViewById(R.id.etComment)).setText("Smooth ride");
        RegressionTest.offline();
        // While offline, this attempt at give_rating must fail and close.
        RegressionTest.failsAndCloses("give_rating", () -> feedback.getView().findViewById(R.id.btnFeedBackDone).performClick());
        // Pointing baseUrl back at the test server lets the next click succeed.
        com.evvetix.user.utils.AppConfig.baseUrl = server.baseUrl();
        feedback.getView().findViewById(R.id.btnFeedBackDone).performClick();
        waitUntil("the map", () -> home.getSupportFragmentManager().findFragmentByTag("MapFragment") != null);
        assertEquals(4.0, trip.rating, 0);
        assertEquals("Smooth ride", trip.review);
        // Once the rating is accepted the server no longer reports a current trip for the user.
        assertNull(server.store().currentTrip("u1"));
        // The trip is over: the drawer offers no chat.
        assertEquals(android.view.View.GONE, row(home.findViewById(R.id.listViewDrawer), 10).getVisibility());
    }
}
