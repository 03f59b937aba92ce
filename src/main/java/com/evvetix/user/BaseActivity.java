/*
 * Shared base of the app's screens. onCreate loads the singletons, applies the saved language and
 * installs one app-wide visibility counter per Application. onResume registers the approval
 * receiver, plus the network receiver when a listener exists, and onPause unregisters both, so
 * broadcasts reach only the screen in front. The counter reports background and foreground changes
 * to the listener of the activity being stopped or started. The approval receiver calls the
 * subclass's onApproved and onDeclined. The navigation helpers replace the whole task so the back
 * stack never leads into a finished flow.
 */
package com.evvetix.user;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.interfaces.ConnectivityListener;
import com.evvetix.user.interfaces.ForegroundListener;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.CurrencyFormatter;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.PreferenceHelper;

import java.util.Locale;

/**
 * Base of every screen: the shared toolbar, the network and foreground watches, the account
 * approval broadcasts, and the navigation steps of the sign-in flow.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener,
        ConnectivityListener, ForegroundListener {

    /**
     * These two actions are the only ones approvalReceiver reacts to. A broadcast must carry
     * exactly this string to reach onApproved or onDeclined.
     */
    public static final String ACTION_CLIENT_APPROVED = "eber.client.CLIENT_APPROVED";
    public static final String ACTION_CLIENT_DECLINE = "eber.client.CLIENT_DECLINE";

    /**
     * Counts the started activities of the current Application instance. Kept per Application so
     * that a new process (or a new test application) starts from zero.
     */
    private static AppVisibility appVisibility;

    /**
     * Computed per instance from the runtime class, so log lines name the concrete screen, not
     * this base class.
     */
    public final String TAG = getClass().getSimpleName();
    public PreferenceHelper sessionPrefs;
    public ResponseValidator contentParser;
    public AppSession appSession;
    public CurrencyFormatter currencyHelper;
    public Toolbar toolbar;
    public final ToolbarHelper toolbarHelper = new ToolbarHelper();
    public TextView tripNumberLabel;

    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private TextView toolbarRightText;
    private ProgressBar progressView;
    private AlertDialog internetDialog;
    private BigLabelDialog declinedDialog;

    private ConnectivityListener connectivityListener;
    private ForegroundListener foregroundListener;
    /**
     * These flags record whether each receiver is registered, so it is never registered twice or
     * unregistered when it is not registered. The framework throws on a second unregister.
     */
    private boolean connectivityReceiverRegistered;
    private boolean approvalReceiverRegistered;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky state delivered on registration was already reported by
            // registerConnectivityReceiver.
            if (!isInitialStickyBroadcast()) {
                notifyConnectivity();
            }
        }
    };

    private final BroadcastReceiver approvalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored. The filter registered in onResume admits only these two
            // actions anyway.
            if (ACTION_CLIENT_APPROVED.equals(intent.getAction())) {
                onApproved();
            } else if (ACTION_CLIENT_DECLINE.equals(intent.getAction())) {
                onDeclined();
            }
        }
    };

    /**
     * Checks the screen's own input.
     */
    protected abstract boolean validate();

    /**
     * Called when the toolbar's navigation icon is tapped.
     */
    public abstract void goBack();

    @Override
    public abstract void onConnectivityChanged(boolean isConnected);

    @Override
    public abstract void onForegroundChanged(boolean isForeground);

    /**
     * The account was approved (push 215).
     */
    public abstract void onApproved();

    /**
     * The account was declined (push 216).
     */
    public abstract void onDeclined();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so that fragments restored there already find them.
        sessionPrefs = PreferenceHelper.getInstance(this);
        contentParser = ResponseValidator.getInstance();
        contentParser.initialize(this);
        appSession = AppSession.getInstance();
        currencyHelper = CurrencyFormatter.getInstance(this);
        // Screens start in the language chosen in Settings, which restarts the app after a change.
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(new Locale(sessionPrefs.getLanguage()));
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        // The counter is replaced only when the Application differs, so its callbacks are
        // registered once per Application and activity counts survive from screen to screen.
        if (appVisibility == null || appVisibility.application != getApplication()) {
            appVisibility = new AppVisibility(getApplication());
            getApplication().registerActivityLifecycleCallbacks(appVisibility);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLIENT_APPROVED);
        filter.addAction(ACTION_CLIENT_DECLINE);
        // Android 13 and later require the exported flag when registering at runtime.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(approvalReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(approvalReceiver, filter);
        }
        approvalReceiverRegistered = true;
        // A listener set before the last pause keeps being served.
        if (connectivityListener != null) {
            registerConnectivityReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (approvalReceiverRegistered) {
            unregisterReceiver(approvalReceiver);
            approvalReceiverRegistered = false;
        }
        if (connectivityReceiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        hideInternetDialog();
        // A dialog still showing when its activity is destroyed leaks its window, so both dialogs
        // are closed first.
        if (declinedDialog != null && declinedDialog.isShowing()) {
            declinedDialog.dismiss();
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------- listeners

    /**
     * Reports the network state to the listener now and on every change while this screen is
     * resumed.
     */
    public void setConnectivityListener(ConnectivityListener listener) {
        // The listener is stored before registering, because registerConnectivityReceiver reports
        // the current state to it at once. Calling this again replaces the listener but does not
        // re-register or report again while registered.
        connectivityListener = listener;
        registerConnectivityReceiver();
    }

    /**
     * Tells the listener when the app goes to the background and when it comes back.
     */
    public void setForegroundListener(ForegroundListener listener) {
        foregroundListener = listener;
    }

    private void registerConnectivityReceiver() {
        if (!connectivityReceiverRegistered) {
            // The network broadcast is sticky, so registering delivers the last state at once. The
            // receiver skips that copy because notifyConnectivity has just reported the current
            // state.
            registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            connectivityReceiverRegistered = true;
            notifyConnectivity();
        }
    }

    private void notifyConnectivity() {
        if (connectivityListener != null) {
            // The state is read from DialogUtils.isOnline when each report is made, not from the
            // broadcast's extras.
            connectivityListener.onConnectivityChanged(DialogUtils.isOnline(this));
        }
    }

    private void notifyForeground(boolean isForeground) {
        // The listener is the one set on the activity AppVisibility passes in, the one being
        // started or stopped.
        if (foregroundListener != null) {
            foregroundListener.onForegroundChanged(isForeground);
        }
    }

    // ---------------------------------------------------------------- hook helpers

    public void showInternetDialog() {
        // A finishing activity must not show a new dialog, so the call does nothing then.
        if (isFinishing()) {
            return;
        }
        // The dialog is built once and reused, and the isShowing check below keeps repeated calls
        // from stacking copies.
        if (internetDialog == null) {
            internetDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.text_no_internet)
                    .setMessage(R.string.msg_no_internet)
                    .setCancelable(false)
                    // The button closes the dialog; the check, posted to run after that, reopens it
                    // while still offline.
                    .setPositiveButton(R.string.text_re_try, (dialog, which) ->
                            getWindow().getDecorView().post(this::onAppForeground))
                    .create();
        }
        if (!internetDialog.isShowing()) {
            internetDialog.show();
        }
    }

    public void hideInternetDialog() {
        if (internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
        }
    }

    /**
     * The app came back: the internet dialog is made to match the network again.
     */
    public void onAppForeground() {
        // One check decides both ways, so the dialog always ends in the state that matches the
        // current network.
        if (DialogUtils.isOnline(this)) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    public void onAppBackground() {
        hideInternetDialog();
    }

    public void handleApproved() {
        if (declinedDialog != null && declinedDialog.isShowing()) {
            declinedDialog.dismiss();
        }
    }

    public void handleDeclined() {
        // This returns early while the dialog is already up, so a repeated decline broadcast does
        // not open a second copy.
        if (isFinishing() || (declinedDialog != null && declinedDialog.isShowing())) {
            return;
        }
        declinedDialog = new BigLabelDialog(this, getString(R.string.text_account_not_approved),
                getString(R.string.msg_account_not_approved), getString(R.string.text_logout), "") {
            @Override
            public void onYesClicked() {
                dismiss();
                logOut();
            }

            @Override
            public void onNoClicked() {
            }
        };
        // With the No button gone, logging out is the only way out of the dialog.
        declinedDialog.findViewById(R.id.btnNo).setVisibility(View.GONE);
        declinedDialog.show();
    }

    // ---------------------------------------------------------------- toolbar

    /**
     * Binds the included toolbar (layout_toolbar) as the action bar. Its navigation icon is
     * always set and calls goBack().
     */
    public void setupToolbar() {
        // This must run after setContentView, since the views come from the inflated layout.
        // setToolbarTitle, both setToolbarIcon overloads, setupInvoiceLabel, the background setter
        // and ToolbarHelper all use these fields and fail while they are null.
        toolbar = findViewById(R.id.appToolbar);
        toolbarTitle = findViewById(R.id.tvToolbarTitle);
        toolbarIcon = findViewById(R.id.ivToolbarIcon);
        toolbarRightText = findViewById(R.id.tvToolbarRightText);
        tripNumberLabel = findViewById(R.id.tvToolbarTripNumber);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationIcon(R.drawable.left_arrow);
        toolbar.setNavigationOnClickListener(view -> goBack());
    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    /**
     * Shows the right-hand toolbar icon with its click listener; a null drawable hides it.
     */
    public void setToolbarIcon(Drawable drawable, View.OnClickListener listener) {
        // Hiding also clears the listener, so a hidden icon cannot keep a handler from an earlier
        // screen state.
        if (drawable == null) {
            toolbarIcon.setVisibility(View.GONE);
            toolbarIcon.setOnClickListener(null);
        } else {
            toolbarIcon.setImageDrawable(drawable);
            toolbarIcon.setOnClickListener(listener);
            toolbarIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the toolbar's navigation icon (back arrow or menu).
     */
    public void setToolbarIcon(@DrawableRes int iconRes) {
        toolbar.setNavigationIcon(iconRes);
    }

    public void setupInvoiceLabel(String label, View.OnClickListener listener) {
        toolbarRightText.setText(label);
        toolbarRightText.setOnClickListener(listener);
        toolbarRightText.setVisibility(View.VISIBLE);
    }

    /**
     * @param rounded        true when backgroundRes is a drawable, false when it is a colour
     * @param backgroundRes  colour or drawable resource
     * @param elevationRes   dimen resource of the elevation, 0 for none
     */
    public void setToolbarBackgroundAndElevation(boolean rounded, int backgroundRes,
                                                 @DimenRes int elevationRes) {
        if (rounded) {
            toolbar.setBackgroundResource(backgroundRes);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, backgroundRes));
        }
        // A resource id of 0 is never valid, so 0 is read as "no elevation" rather than looked up.
        toolbar.setElevation(elevationRes == 0 ? 0 : getResources().getDimension(elevationRes));
    }

    /**
     * The screens' layouts carry no bottom bar apart from their own views, so there is nothing to
     * show or hide here.
     */
    public void setBottomBarVisible(boolean visible) {
    }

    /**
     * Shows a progress wheel in the middle of the screen.
     */
    public void showProgress() {
        // The wheel is added once to the content frame and centered. Later calls only make it
        // visible again.
        if (progressView == null) {
            progressView = new ProgressBar(this);
            addContentView(progressView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With nothing focused, the decor view supplies the window token that
        // hideSoftInputFromWindow needs.
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------- navigation

    /**
     * Opens the main screen as the only screen of the task.
     */
    public void navigateToHome() {
        startClearingTask(new Intent(this, MainDrawerActivity.class));
    }

    /**
     * After sign-in or sign-up: the referral step while the user has neither applied nor skipped
     * a referral code, then the documents step while required documents are missing (and after it
     * the payment step), then home.
     */
    public void goToNextScreen() {
        if (this instanceof ReferralEnterActivity) {
            // Leaving the referral screen through here means the code was applied or skipped.
            sessionPrefs.setIsReferral(1);
        }
        // For example, a DocumentActivity opened from sign-up, not the drawer, with the referral
        // flag 1 and documents flag 1, reaches the third branch and opens PaymentActivity. Opened
        // from the drawer, it goes home instead.
        if (sessionPrefs.getIsReferral() == 0) {
            startClearingTask(new Intent(this, ReferralEnterActivity.class));
        } else if (sessionPrefs.getIsDocumentsUploaded() != 1) {
            Intent intent = new Intent(this, DocumentActivity.class);
            intent.putExtra("is_click_inside_drawer", false);
            startClearingTask(intent);
        } else if (this instanceof DocumentActivity && !getIntent().getBooleanExtra("is_click_inside_drawer", false)) {
            // Sign-up goes on from the documents step to the payment step, which skips or continues home.
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("is_click_inside_drawer", false);
            startClearingTask(intent);
        } else {
            navigateToHome();
        }
    }

    /**
     * Opens the sign-in landing screen as the only screen of the task.
     */
    public void navigateToLogin() {
        startClearingTask(new Intent(this, MainActivity.class));
    }

    /**
     * Ends the session on this device and opens sign-in.
     */
    public void logOut() {
        sessionPrefs.clearSession();
        appSession.clearData();
        navigateToLogin();
    }

    /**
     * Back at the root of a flow: leaves the app.
     */
    public void exitToHome(Activity activity) {
        // finishAffinity closes this activity and every one below it in the task that shares its
        // affinity.
        activity.finishAffinity();
    }

    /**
     * Unlike startClearingTask, this only closes the current screen, with the backward slide
     * animation.
     */
    public void goToPreviousScreen() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Starts the app again from its launcher screen.
     */
    public void restartApp() {
        // The launch intent can be null when no launcher activity resolves. Nothing happens then.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            startClearingTask(intent);
        }
    }

    /**
     * Skipping the payment step leads to the main screen.
     */
    public void skipPayment() {
        navigateToHome();
    }

    private void startClearingTask(Intent intent) {
        // NEW_TASK with CLEAR_TASK drops every existing screen of the task, so the started one
        // becomes the only screen. The finish() that follows covers the calling activity, and the
        // forward slide animation is applied after it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // ---------------------------------------------------------------- misc

    public String getAppVersion() {
        // If the package lookup fails, an empty version string is returned and the exception is
        // logged.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logException(TAG, e);
            return "";
        }
    }

    /**
     * The system screen of this app's settings, where permissions are granted.
     */
    public Intent getAppSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    public void sendSupportEmail() {
        // SENDTO with a mailto URI only matches e-mail apps. The address comes from the saved
        // session and fills the recipient field.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", sessionPrefs.getAdminEmail(), null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an e-mail app, startActivity throws, and the user gets a toast instead of a
            // crash.
            DialogUtils.showToast(getString(R.string.text_no_email_app), this);
        }
    }

    public String getPhoneLengthError(int minLength, int maxLength) {
        // The two bounds fill the string's format arguments in this order: minimum, then maximum.
        return getString(R.string.msg_phone_length, minLength, maxLength);
    }

    /**
     * The user confirmed refusing a permission: the feature that needed it stays off.
     */
    public void onPermissionDenied() {
        DialogUtils.showToast(getString(R.string.msg_permission_denied), this);
    }

    /**
     * Object form of the toolbar's visibility control.
     */
    public class ToolbarHelper {
        public void showToolbar() {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts started activities; the count reaching zero means the app went to the background,
     * leaving zero means it came back.
     */
    private static class AppVisibility implements Application.ActivityLifecycleCallbacks {
        private final Application application;
        private int startedCount;
        /**
         * Starts false, so the app's first start is not reported as returning from the background.
         */
        private boolean inBackground;

        AppVisibility(Application application) {
            this.application = application;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            // Only the first start after a real background change reports the return. Moving from
            // screen A to B starts B before A stops, so the count goes 1, 2, 1 and never reaches
            // zero in between.
            if (startedCount == 1 && inBackground) {
                inBackground = false;
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).notifyForeground(true);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The count is kept from going below zero. A stop can arrive for an activity that
            // started before these callbacks were registered.
            if (startedCount > 0) {
                startedCount--;
            }
            // A stop caused by a configuration change such as rotation does not count as going to
            // the background. An activity that is finishing is not told of it.
            if (startedCount == 0 && !activity.isChangingConfigurations()) {
                inBackground = true;
                if (activity instanceof BaseActivity && !activity.isFinishing()) {
                    ((BaseActivity) activity).notifyForeground(false);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
