/*
 * Checks that the app's screens and widgets can be built at all: every layout file inflates under
 * AppTheme, every activity in the manifest starts and sets a content view, and the home screen
 * shows its three fragments and each custom dialog. Errors are not thrown at once but are added to
 * the failures list with their root cause, so one run reports every broken layout or screen; each
 * test ends by asserting that the list is empty. Activities are opened first while signed out,
 * then after signIn, each with the extras its caller would put.
 */
package com.evvetix.user;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.components.CameraChoiceDialog;
import com.evvetix.user.components.CountryCodeDialog;
import com.evvetix.user.components.EnableDisableDialog;
import com.evvetix.user.components.LanguageDialog;
import com.evvetix.user.components.LoadingDialog;
import com.evvetix.user.components.MapSearchDialog;
import com.evvetix.user.components.OilChangeScheduleDialog;
import com.evvetix.user.components.OtpEntryDialog;
import com.evvetix.user.components.PasswordVerifyDialog;
import com.evvetix.user.components.PaymentSelectDialog;
import com.evvetix.user.components.WaitingDialog;
import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.utils.PreferenceHelper;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Smoke coverage: every layout inflates with the app theme, every
 * activity of the manifest opens with its layout, and each fragment and dialog shows.
 */
public class SmokeTest extends AppTestCase {

    /**
     * JUnit creates a new instance for each test, so entries never carry over between tests.
     */
    private final List<String> failures = new ArrayList<>();

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        String[] files = new File("src/main/res/layout").list();
        assertTrue("no layouts found", files != null && files.length > 0);
        for (String file : files) {
            // Removes the extension, so item_row.xml becomes item_row, the field name in R.layout.
            String name = file.substring(0, file.indexOf('.'));
            try {
                // Looks up the generated id by reflection, so new layouts are covered without
                // changing the test.
                int id = R.layout.class.getField(name).getInt(null);
                // A FrameLayout parent that is not attached lets layout params resolve during
                // inflation.
                inflater.inflate(id, new FrameLayout(themed), false);
            } catch (Throwable e) {
                failures.add(name + ": " + cause(e));
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }

    @Test
    public void everyActivityOpensWithItsLayout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted so that screens needing it can start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> signedOut = Arrays.asList("SplashScreenActivity", "MainActivity", "RegisterActivity",
                "EnterPasswordActivity", "ForgotPasswordActivity", "OtpVerifyActivity");
        List<String> signedIn = new ArrayList<>();
        // Every activity declared under the app package, apart from the signed-out ones, is opened
        // after sign-in.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.startsWith("com.evvetix.user.") && !signedOut.contains(simple(info.name))) {
                signedIn.add(simple(info.name));
            }
        }
        // Signed out: the sign-in screens, with the extras their callers put (MainActivity loads the countries).
        for (String name : signedOut) {
            // MainActivity has to open before the register and password screens, because it loads
            // the session's countries that open() passes as extras.
            open(name);
        }
        // Signed in: the rest.
        signIn();
        for (String name : signedIn) {
            open(name);
        }
        assertEquals(new ArrayList<String>(), failures);
        assertTrue(signedIn.contains("MainDrawerActivity"));
    }

    private void open(String name) {
        Intent intent = new Intent();
        // The country is null until countries have been loaded, as it is for the splash screen,
        // which opens before MainActivity.
        Country country = AppSession.getInstance().getCountries() == null ? null
                : AppSession.getInstance().getCountries().get(0);
        switch (name) {
            case "RegisterActivity":
                intent.putExtra("login_by", "manual");
                // fall through: country and phone as MainActivity puts them
            case "EnterPasswordActivity":
            case "ForgotPasswordActivity":
                intent.putExtra("country", country).putExtra("phone", "5550100009");
                break;
            case "OtpVerifyActivity":
                intent.putExtra("country", country).putExtra("phone", "5550100009")
                        .putExtra("isOpenForResult", true);
                break;
            case "PaymentActivity":
            case "DocumentActivity":
                intent.putExtra("is_click_inside_drawer", true);
                break;
            case "TripHistoryDetailActivity":
                intent.putExtra("trip_id", "t1").putExtra("unit", 1);
                break;
            case "ChatActivity":
                // opened from the trip screen: the trip id names the chat room
                PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setTripId("t1");
                break;
            default:
        }
        try {
            intent.setClassName(RuntimeEnvironment.getApplication(), "com.evvetix.user." + name);
            Activity activity = startIntent(intent);
            // Draining the main looper runs the work the activity posted while starting, so errors
            // from that work are caught here as well.
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // An empty content frame means the activity never set its view.
            if (content.getChildCount() == 0) {
                failures.add(name + ": no layout");
            }
        } catch (Throwable e) {
            failures.add(name + ": " + cause(e));
        }
    }

    @Test
    public void fragmentsAndDialogsShow() throws Exception {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainDrawerActivity home = start(MainDrawerActivity.class);
        shown(home, "MapFragment");
        home.showInvoice();
        shown(home, "InvoiceFragment");
        home.showFeedback();
        shown(home, "FeedbackFragment");

        String text = "text";
        // The parser's country list gives the country dialog rows to show.
        ArrayList<Country> countries = home.contentParser.getCountryList();
        Dialog[] dialogs = {
                new BigLabelDialog(home, text, text, text, text) {
                    public void onNoClicked() { }
                    public void onYesClicked() { }
                },
                new CameraChoiceDialog(home) {
                    public void onCameraClicked() { }
                    public void onGalleryClicked() { }
                },
                new CountryCodeDialog(home, countries) {
                    public void onCountrySelected(int position, ArrayList<Country> shown) { }
                },
                new EnableDisableDialog(home, text, text, text) {
                    public void onEnableClicked() { }
                    public void onDisableClicked() { }
                },
                new LanguageDialog(home) {
                    public void onLanguageSelected(String name, String languageCode) { }
                },
                new LoadingDialog(home) {
                    public void onCancelTripClick() { }
                },
                new MapSearchDialog(home, new LatLng(37.78, -122.42), text, 2) {
                    public void onPlaceSelected(String address, LatLng latLng, int requestType) { }
                },
                new OilChangeScheduleDialog(home) {
                    public void onCancel() { }
                    public void onSubmit(EditText make, EditText model, EditText year, long scheduledDate) { }
                },
                new OtpEntryDialog(home, false, true) {
                    public void onSubmitClicked(EditText emailOtp, EditText smsOtp) { }
                    public void onCancelClicked() { }
                },
                new PasswordVerifyDialog(home, text, text, text, text, false) {
                    public void onYesClicked(EditText input) { }
                    public void onNoClicked() { }
                    public void onCancelClicked() { }
                },
                new PaymentSelectDialog(home) {
                    public void onPaymentSelected(int type) { }
                },
                new WaitingDialog(home, text) {
                    public void onDismissRequested() { }
                },
        };
        for (Dialog dialog : dialogs) {
            dialog.show();
            shadowOf(Looper.getMainLooper()).idle();
            // The message names the dialog by its superclass, since the anonymous subclass has no
            // simple name.
            assertTrue(dialog.getClass().getSuperclass().getSimpleName(),
                    dialog.isShowing() && ShadowDialog.getLatestDialog() == dialog);
            dialog.dismiss();
        }
    }

    private static void shown(MainDrawerActivity home, String tag) {
        waitUntil(tag, () -> {
            // A fragment counts as shown once it is resumed and its view sits directly in
            // contain_frame.
            Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.isResumed() && fragment.getView() != null
                    && home.findViewById(R.id.contain_frame) == fragment.getView().getParent();
        });
    }

    private static String simple(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String cause(Throwable e) {
        // Follows the cause chain to the root and stops on a self-cause so the loop cannot run
        // forever; the result is the root exception and its top frame.
        while (e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
        }
        StackTraceElement[] trace = e.getStackTrace();
        return e + (trace.length > 0 ? " at " + trace[0] : "");
    }
}
