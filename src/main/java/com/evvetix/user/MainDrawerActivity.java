/*
 * Hosts the rider's main screen: a top-sheet drawer menu that opens other activities, a frame that
 * swaps between map, trip and invoice fragments, and the location, permission and trip-cancel
 * flows around them. onCreate builds the drawer and the location helper and then checks location
 * permission; only once permission is held does resumeCurrentScreen pick a fragment from the
 * AppSession trip flags and the stored trip id. Location fixes arrive through onLocationChanged,
 * are smoothed into currentLocation and are passed to an optional listener. A single-thread
 * scheduler posts a message every 5 seconds to a main-thread handler, which calls the static
 * ActionListener. A 60-second timer starts with the cancel-trip loading dialog; on expiry it
 * cancels the trip and opens the dialer, and a valid cancel response, the trip fragment or
 * stopWaitTimer stops it.
 */
package com.evvetix.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.evvetix.user.adapter.DrawerMenuAdapter;
import com.evvetix.user.adapter.SearchAdapter;
import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.components.EnableDisableDialog;
import com.evvetix.user.components.LoadingDialog;
import com.evvetix.user.components.TopSheet.TopSheetBehavior;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.fragments.FeedbackFragment;
import com.evvetix.user.fragments.InvoiceFragment;
import com.evvetix.user.fragments.MapFragment;
import com.evvetix.user.fragments.TripFragment;
import com.evvetix.user.listeners.OnItemClickListener;
import com.evvetix.user.listeners.RecyclerItemTouchListener;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LocationHelper;
import com.evvetix.user.utils.LocationSmoother;
import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.SpaceItemDecoration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDrawerActivity extends BaseActivity implements LocationHelper.LocationCallback {

    /**
     * Behavior of the drawer view; its state, expanded or collapsed, decides what back, a tap
     * outside the drawer and the menu buttons do.
     */
    private TopSheetBehavior topSheet;
    /**
     * Dim layer behind the drawer. Its alpha follows the slide offset, and it takes clicks only
     * while the drawer is expanded, so a tap outside the open drawer collapses it.
     */
    private LinearLayout drawerBackground;
    /**
     * True between startScheduler and stopScheduler. It guards both methods, so a second start
     * creates no second executor and a stop without a start does nothing.
     */
    public boolean scheduleActive;
    /**
     * Recreated on every startScheduler, because an executor that has been shut down cannot be
     * used again.
     */
    private ScheduledExecutorService scheduler;

    private FrameLayout containerFrame;
    private BigLabelDialog cancelTripDialog;
    private BigLabelDialog logoutDialog;
    private DrawerToggleListener drawerToggleListener;
    /**
     * Static, so every instance of the activity shares it and the static CallbackHandler can read
     * it; setActionListener on any instance replaces it.
     */
    private static ActionListener actionListener;
    public SearchAdapter searchAdapter;
    public LoadingDialog loadingDialog;
    public LocationHelper locationHelper;
    private LocationSmoother locationSmoother;
    /**
     * Last smoothed fix. updateLocation changes this object in place, and updateSearchBounds
     * replaces it with a raw last-known location, or with null.
     */
    public Location currentLocation;
    private DrawerMenuAdapter drawerAdapter;
    private LocationListener locationListener;


    //wait dialog
    private CountDownTimer waitCountDownTimer;
    /**
     * Set while the 60-second countdown should run. startWaitTimer reads it to avoid a second
     * timer, and onStop and onStart read it to cancel the timer and start it again.
     */
    private boolean waitTimerStarted;
    private EnableDisableDialog waitDialog;

    /**
     * Position of the last tapped drawer item; it is read only by the switch that follows the
     * assignment.
     */
    private int selectedPosition;
    private EnableDisableDialog permissionDialog;

    /**
     * Created with the activity on the main thread, so its messages are handled on the main looper
     * even when the scheduler thread sends them.
     */
    private CallbackHandler handler = new CallbackHandler();

    public interface LocationListener {
        void onLocationUpdate(Location location);
    }

    /**
     * Static nested class with no reference to the activity. Every message it receives, whatever
     * its content, becomes one onAction call on the static listener, or nothing if no listener is
     * set.
     */
    private static class CallbackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (actionListener != null) {
                actionListener.onAction();
            }
        }
    }

    /**
     * Called on the main thread once per scheduler tick, about every 5 seconds while the scheduler
     * runs.
     */
    public interface ActionListener {
        void onAction();
    }

    /**
     * Receives the parsed body of a cancel request only when the response passes
     * contentParser.isValid; a network failure never reaches it.
     */
    public interface CancelTripCallback {
        void onCancelTrip(BaseResponse response);
    }


    /**
     * Receives the app's foreground state each time onForegroundChanged fires.
     */
    public interface DrawerToggleListener {
        void onToggle(boolean isForeground);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        setupToolbar();
        setToggleIcon(false);
        setupDrawer();
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);
        containerFrame = findViewById(R.id.contain_frame);
        // The smoother keeps state across fixes, and updateLocation sends every fix through this
        // one instance.
        locationSmoother = new LocationSmoother(25.0f);
        searchAdapter = new SearchAdapter(this);
        checkLocationPermissions();
        // Constructed only for what its constructor does; the instance is not kept.
        new PushTokenRegistrar(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners are registered again on every resume, so connectivity and foreground
        // changes reach this activity.
        setConnectivityListener(this);
        setForegroundListener(this);
        LogUtils.logMessage(TAG, " onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Collapsing here means the drawer is closed when the user comes back to the screen.
        collapseDrawer();
        // Ticks stop while the activity is not visible; they resume only when some caller runs
        // startScheduler again.
        stopScheduler();
        // A running request's 60-second wait pauses with the screen; onStart starts it again.
        if (waitTimerStarted)
            waitCountDownTimer.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (waitTimerStarted)
            waitCountDownTimer.start();
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back only closes it; otherwise back leaves the app.
        if (topSheet.getState() == TopSheetBehavior.STATE_EXPANDED) {
            collapseDrawer();
        } else {
            exitToHome(this);
        }
    }

    /**
     * Only one listener is held. A new call replaces the previous one, and null stops forwarding.
     */
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public void setDrawerToggleListener(DrawerToggleListener drawerToggleListener) {
        this.drawerToggleListener = drawerToggleListener;
    }

    public void setActionListener(ActionListener listener) {
        MainDrawerActivity.actionListener = listener;
    }

    /**
     * Does nothing unless the sheet is fully expanded, so a sheet that is already collapsed or
     * still moving is left as it is.
     */
    public void collapseDrawer() {
        if (topSheet.getState() == TopSheetBehavior.STATE_EXPANDED)
            topSheet.setState(TopSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Acts only from the collapsed state, mirroring collapseDrawer.
     */
    public void expandDrawer() {
        if (topSheet.getState() == TopSheetBehavior.STATE_COLLAPSED)
            topSheet.setState(TopSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Left empty because the drawer's clicks are wired to method references in setupDrawer.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Asks for both permissions only when neither is granted; holding either one, coarse or fine,
     * is enough to go on to resumeCurrentScreen. Request code 2 is matched in
     * onRequestPermissionsResult, and the settings screen reuses it, so returning from settings
     * runs this check again.
     */
    private void checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 2);
        } else {
            resumeCurrentScreen();
        }
    }

    private void resumeCurrentScreen() {
        // An active trip with a stored trip id shows the invoice if the trip has ended and the
        // trip view if not. Every other case, including an active flag with an empty trip id,
        // shows the map.
        if (AppSession.getInstance().getIsTripActive() == 1 && !TextUtils.isEmpty(sessionPrefs.getTripId())) {
            if (AppSession.getInstance().getIsTripEnded() == 1)
                showInvoice();
            else
                showTripFragment();
        } else {
            showMapFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which the system returns when the request is interrupted, is
        // ignored here.
        if (grantResults.length > 0 && requestCode == 2) {
            handlePermissionResult(grantResults);
        }
    }

    private void handlePermissionResult(int[] grantResults) {
        // The first entry is fine location and the second coarse, the order of the request
        // arrays; either one is enough, as in checkLocationPermissions.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
           resumeCurrentScreen();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // The system returns true for the rationale only when the user has denied before but
            // has not chosen never to be asked again; in that case a retry can still show the
            // system prompt. Otherwise a new request would show nothing, so the user is sent to
            // the app settings instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsPermissionDialog();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // Code 2 returns from the app settings screen opened by the settings dialog and
                // rechecks permission against whatever the user changed there.
                checkLocationPermissions();
                break;
            case MapFragment.REQUEST_ADD_CARD:
                // After a card is added, the map fragment found under its tag, if present, reloads
                // its data.
                if (resultCode == RESULT_OK) {
                    MapFragment map =
                            (MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment");
                    if(map != null)
                        map.reloadData(true);
                }
                break;
            default:
        }
    }

    private void showLocationPermissionDialog() {
        // Only one permission dialog exists at a time; a call made while one is showing does
        // nothing.
        if (permissionDialog != null && permissionDialog.isShowing())
            return;

        permissionDialog = new EnableDisableDialog(MainDrawerActivity.this,
                getResources().getString(R.string.msg_reason_for_permission_location), getString(R.string.text_i_am_sure),
                getString(R.string.text_re_try)) {
            @Override
            public void onEnableClicked() {

                // Retries with the same request code 2, so the answer goes through
                // handlePermissionResult again.
                ActivityCompat.requestPermissions(MainDrawerActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 2);
                dismissPermissionDialog();
            }

            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
                // finishAffinity closes this activity and the ones below it in the task, so
                // refusing permission leaves the app.
                finishAffinity();
            }
        };
        permissionDialog.show();

    }

    private void showSettingsPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        permissionDialog = new EnableDisableDialog(MainDrawerActivity.this,
                getResources().getString(R.string.msg_permission_notification), getResources().getString(R.string.text_exit_caps),
                getResources().getString(R.string.text_settings)) {
            @Override
            public void onEnableClicked() {
                dismissPermissionDialog();
                // Opened for a result with code 2, so onActivityResult rechecks permission when
                // the user returns.
                startActivityForResult(getAppSettingsIntent(), 2);
            }

            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
                finishAffinity();
            }
        };
        permissionDialog.show();
    }

    /**
     * Clears the field after dismissing so that the show methods build a fresh dialog next time; a
     * dialog that is not showing stays referenced.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }


    /**
     * Setup drawer.
     */
    private void setupDrawer() {

        LinearLayout drawer = findViewById(R.id.llDrawer);
        drawerBackground = findViewById(R.id.llDrawerBg);
        topSheet = TopSheetBehavior.from(drawer);
        topSheet.setTopSheetCallback(new TopSheetBehavior.TopSheetCallback() {
            @Override
            public void onSlide(View sheet, float slideOffset) {
                // At offset 0, fully collapsed, the layer is GONE; otherwise its alpha equals the
                // offset, for example 0.5 when the sheet is halfway open.
                drawerBackground.setAlpha(slideOffset);
                drawerBackground.setVisibility(slideOffset == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onStateChanged(View sheet, int newState) {
                // Reads the behavior's current state rather than newState; the layer accepts
                // clicks only in the expanded state.
                drawerBackground.setClickable(topSheet.getState() == TopSheetBehavior.STATE_EXPANDED);
            }
        });

        findViewById(R.id.ivClosedDrawerMenu).setOnClickListener(this::onDrawerMenuClick);
        findViewById(R.id.btnLogOut).setOnClickListener(this::onLogoutClick);
        drawerBackground.setOnClickListener(this::onBackMenuClick);
        drawerAdapter = new DrawerMenuAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.listViewDrawer);
        // Menu items are laid out three per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new SpaceItemDecoration(getResources().getDimensionPixelOffset(R.dimen.dimen_bill_line)));
        recyclerView.setAdapter(drawerAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedPosition = position;
                // Positions map to fixed screens in the order below; a position outside 0 to 10
                // does nothing.
                switch (selectedPosition) {
                    case 0:
                        openProfile();
                        break;
                    case 1:
                        openPayment();
                        break;
                    case 2:
                        openBooking();
                        break;
                    case 3:
                        openTripHistory();
                        break;
                    case 4:
                        // true puts the is_click_inside_drawer extra on the documents screen, the
                        // same key openPayment sets.
                        openDocuments(true);
                        break;
                    case 5:
                        openReferral();
                        break;
                    case 6:
                        openSettings();
                        break;
                    case 7:
                        openFavouriteDrivers();
                        break;
                    case 8:
                        openContactUs();
                        break;
                    case 9:
                        openNotifications();
                        break;
                    case 10:
                        openChat();
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    private void openChat() {
        startActivity(new Intent(this, ChatActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openNotifications() {
        startActivity(new Intent(this, NotificationsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openReferral() {
        startActivity(new Intent(this, ReferralDisplayActivtiy.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void onDrawerMenuClick(View view) {
        collapseDrawer();
    }


    private void onLogoutClick(View view) {
        collapseDrawer();
        showLogoutDialog();
    }


    private void onBackMenuClick(View view) {
        collapseDrawer();
    }


    /**
     * Starts at most one countdown at a time, because later calls do nothing while
     * waitTimerStarted is true. The timer runs for 60,000 ms with a 1,000 ms tick whose callback
     * is empty, so only onFinish acts.
     */
    private void startWaitTimer() {
        /**
         * Timer finishes after 60 sec, then the trip gets cancelled.
         */
        if (!waitTimerStarted) {
            LogUtils.logMessage("WaitTimeCountDownTimerStart", "Start");
            waitTimerStarted = true;
            // The old timer is dropped without a cancel; with the flag false, it has already
            // finished or been cancelled.
            waitCountDownTimer = null;
            waitCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
                public void onTick(long millisUntilFinished) {

                }

                // On expiry the trip is cancelled with an empty reason, and the connecting dialog
                // opens at once without waiting for the cancel response.
                public void onFinish() {
                    waitTimerStarted = false;
                    cancelTrip("", response -> this.handleCancelTripResponse(response));
                    showConnectingDialog();
                }


                private void handleCancelTripResponse(BaseResponse response) {

                    // A successful cancel stops the scheduler, closes the loading dialog, tells
                    // the map fragment, if present, to end its request and shows the server
                    // message. Any other result only closes the loading dialog and shows the
                    // message for the error code.
                    if (response.isSuccess()) {
                        stopScheduler();
                        dismissLoading();
                        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment");
                        if (mapFragment != null)
                            mapFragment.endRequest();
                        DialogUtils.showToast(response.getMessage(), MainDrawerActivity.this);
                    } else {
                        dismissLoading();
                        DialogUtils.showResponseMessage(response.getErrorCode(), MainDrawerActivity.this);
                    }
                }
            }.start();
        }
    }

    /** Ends the 60-second wait of a request that has ended (driver found, no driver, cancelled). */
    public void stopWaitTimer() {
        // Works even when no timer was ever created. It also clears the flag, so the next
        // startWaitTimer builds a fresh timer.
        if (waitCountDownTimer != null)
            waitCountDownTimer.cancel();
        waitTimerStarted = false;
    }

    /**
     * Shows a message with no buttons, then 3,500 ms later dismisses it and opens the dialer with
     * a fixed number. A call made while the dialog is showing returns early, so it posts no second
     * delayed dial.
     */
    private void showConnectingDialog() {
        if (waitDialog != null && waitDialog.isShowing())
            return;
        waitDialog = new EnableDisableDialog(this,
                "Connecting you directly to Live Acme Dispatcher....",
                "", "") {
            @Override
            public void onEnableClicked() {

            }

            @Override
            public void onDisableClicked() {

            }
        };
        waitDialog.hideButtons();
        waitDialog.show();

        // The delayed step runs on the looper of the thread that calls this method, here the main
        // thread from the timer's onFinish.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (waitDialog !=null)
                    waitDialog.dismiss();
                waitTimerStarted = false;
                dialNumber("(555) 010-0199");
            }
        }, 3500);
    }

    public void dialNumber(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, and no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    public void addFragment(Fragment fragment, boolean shouldAdd,
                            boolean shouldAnimate, String tag) {
        // Always replaces whatever the container frame holds, tagging the new fragment so the show
        // methods can find it. With shouldAdd the transaction joins the back stack under the same
        // tag; shouldAnimate sets enter, exit, pop-enter and pop-exit slides.
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        if (shouldAnimate)
            ft.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        if (shouldAdd)
            ft.addToBackStack(tag);

        ft.replace(R.id.contain_frame, fragment, tag);
        ft.commit();
    }

    public void showFeedback() {
        // The tag check stops a second feedback fragment from being added while one is attached.
        if (getSupportFragmentManager().findFragmentByTag("FeedbackFragment") == null) {
            addFragment(new FeedbackFragment(), false, true, "FeedbackFragment");
        }
    }

    public void openBooking() {
        startActivity(new Intent(this, BookingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openPayment() {
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("is_click_inside_drawer", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openTripHistory() {
        startActivity(new Intent(this, TripHistoryActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openProfile() {
        startActivity(new Intent(this, ProfileActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openContactUs() {
        startActivity(new Intent(MainDrawerActivity.this, ContactUsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openSettings() {
        startActivity(new Intent(MainDrawerActivity.this, SettingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openFavouriteDrivers() {
        startActivity(new Intent(MainDrawerActivity.this, FavouriteDriverActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openDocuments(boolean isClickInsideDrawer) {
        Intent intent = new Intent(this, DocumentActivity.class);
        intent.putExtra("is_click_inside_drawer", isClickInsideDrawer);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void showTripFragment() {
        // Does nothing if a trip fragment is already attached. Otherwise it puts the container
        // back under the toolbar, shows the trip view outside the back stack, passes true to the
        // adapter's setShowAll and ends the wait timer.
        if (getSupportFragmentManager().findFragmentByTag("tripFragment") == null) {
            resetContainerLayout();
            addFragment(new TripFragment(), false, true, "tripFragment");

            if (drawerAdapter != null)
                drawerAdapter.setShowAll(true);

            stopWaitTimer();
        }
    }

    private void resetContainerLayout() {
        // Shows the toolbar with the menu icon and gives the container new params anchored below
        // appToolbar, which undoes expandContainerLayout.
        toolbarHelper.showToolbar();
        setToggleIcon(false);
        RelativeLayout.LayoutParams relativeLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .MATCH_PARENT);
        relativeLayout.addRule(RelativeLayout.BELOW, R.id.appToolbar);
        containerFrame.setLayoutParams(relativeLayout);
    }

    public void expandContainerLayout() {
        RelativeLayout.LayoutParams relativeLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .MATCH_PARENT);
        // With subject 0 the params carry no anchor, so the container fills its parent from the
        // top, over the area the toolbar takes.
        relativeLayout.addRule(RelativeLayout.BELOW, 0);
        containerFrame.setLayoutParams(relativeLayout);
    }

    public void setToggleIcon(boolean showBackArrow) {
        // The arrow is shown for back navigation, and the menu icon otherwise.
        setToolbarIcon(showBackArrow ? R.drawable.left_arrow : R.drawable.ic_menu_black_24dp);
    }

    public void showInvoice() {
        // Guarded by tag like the other show methods, so a repeat call while the invoice is
        // attached does nothing.
        if (getSupportFragmentManager().findFragmentByTag("InvoiceFragment") == null) {
            resetContainerLayout();
            addFragment(new InvoiceFragment(), false, true, "InvoiceFragment");
        }
    }

    public void showMapFragment() {
        // Creates a MapFragment when none is attached under its tag; otherwise it replaces the
        // container with the existing fragment found by that tag. Both paths commit a
        // fade-and-slide transaction outside the back stack and, when the adapter exists, pass
        // false to setShowAll.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("MapFragment") == null) {
            MapFragment mapFragment = new MapFragment();
            ft.setCustomAnimations(R.anim.fade_in_out, R.anim.slide_out_left,
                    R.anim.fade_in_out, R.anim.slide_out_right);
            ft.replace(R.id.contain_frame, mapFragment, "MapFragment");
            ft.commit();
            // A null adapter skips only the setShowAll call, because the transaction has already
            // been committed.
            if (drawerAdapter == null)
                return;
            drawerAdapter.setShowAll(false);
        } else {
            MapFragment mapFragment =
                    (MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment");
            ft.setCustomAnimations(R.anim.fade_in_out, R.anim.slide_out_left,
                    R.anim.fade_in_out, R.anim.slide_out_right);
            if (mapFragment != null)
                ft.replace(R.id.contain_frame, mapFragment, "MapFragment");
            ft.commit();
            if (drawerAdapter == null)
                return;
            drawerAdapter.setShowAll(false);
        }
    }

    public void startScheduler() {
        // The first tick runs at once and each later one starts 5 seconds after the previous tick
        // ends (fixed delay, not fixed rate). The task only posts a message, so onAction runs on
        // the main thread and not on the executor thread.
        if (!scheduleActive) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(() -> MainDrawerActivity.this.sendPeriodicTick(), 0, 5, TimeUnit.SECONDS);
            LogUtils.logMessage("MainDrawerActivity", "Schedule Start");
            scheduleActive = true;
        }
    }

    public void stopScheduler() {
        // shutdown lets a running tick finish. The caller then waits up to 60 seconds, forces
        // shutdownNow and waits up to 60 seconds more before only logging; awaitTermination blocks
        // the calling thread for that time.
        if (scheduleActive) {
            LogUtils.logMessage("MainDrawerActivity", "Schedule Stop");
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                    if (!scheduler.awaitTermination(60, TimeUnit.SECONDS))
                        LogUtils.logMessage("MainDrawerActivity", "Pool did not terminate");
                }
            } catch (InterruptedException e) {
                // On interruption the pool is forced down and the interrupt flag is set again, so
                // callers can still see the interrupt.
                LogUtils.logException("MainDrawerActivity", e);
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Reset on every path, so a later startScheduler can build a new executor.
            scheduleActive = false;
        }
    }

    private void sendPeriodicTick() {
        // Runs on the scheduler thread; only a message crosses to the main thread.
        Message msg = handler.obtainMessage();
        handler.sendMessage(msg);
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Setting the field to null lets showCancelTripDialog build a new dialog next time.
            loadingDialog = null;
        }
    }

    protected void showLogoutDialog() {
        // No check for a dialog already showing: each call builds and shows a new dialog, and the
        // yes button dismisses it before logging out.
        logoutDialog = new BigLabelDialog(MainDrawerActivity.this, getString(R.string.text_logout),
                getString(R.string.msg_are_you_sure), getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onYesClicked() {
                logoutDialog.dismiss();
                logOut();
            }

            @Override
            public void onNoClicked() {
                logoutDialog.dismiss();
            }
        };
        logoutDialog.show();
    }

    public void showTripCancelledDialog() {
        // Returns while a dialog is showing, so repeated cancel notices produce one dialog. Its
        // second button has empty text and its click does nothing.
        if (cancelTripDialog != null && cancelTripDialog.isShowing())
            return;
        cancelTripDialog = new BigLabelDialog(MainDrawerActivity.this, getString(R.string.text_trip_cancelled),
                getString(R.string.message_trip_cancel), getString(R.string.text_ok), "") {
            @Override
            public void onYesClicked() {
                dismissCancelTripDialog();
            }

            @Override
            public void onNoClicked() {

            }
        };
        cancelTripDialog.show();
    }

    private void dismissCancelTripDialog() {
        if (cancelTripDialog != null && cancelTripDialog.isShowing()) {
            cancelTripDialog.dismiss();
            cancelTripDialog = null;
        }
    }

    @Override
    protected boolean validate() {
        // Always reports false.
        return false;
    }

    @Override
    public void goBack() {
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment");
        if (mapFragment != null) {
            mapFragment.headerView.getVisibility();
        }
        // Opens the drawer if it is collapsed.
        expandDrawer();
    }

    public void showCancelTripDialog(CancelTripCallback callback) {
        // Returns while the loading dialog is showing, so a repeat call does not restart the wait
        // timer. The dialog's cancel-trip button sends cancelTrip with an empty reason and the
        // caller's callback.
        if (loadingDialog != null && loadingDialog.isShowing())
            return;
        loadingDialog = new LoadingDialog(MainDrawerActivity.this) {
            @Override
            public void onCancelTripClick() {
                cancelTrip("", callback);
            }
        };
        // Dims what lies behind the dialog to 50 percent.
        loadingDialog.getWindow().setDimAmount(0.5f);
        // The timer and the dialog start only while the activity is not finishing; otherwise the
        // dialog is built but never shown.
        if (!isFinishing()) {
            startWaitTimer();
            loadingDialog.show();
        }
    }

    /**
     * Makes an api call to cancel the requested trip.
     *
     * @param reason the cancel reason, may be empty
     */

    public void cancelTrip(final String reason, CancelTripCallback callback) {
        // This blocking progress dialog is removed on a valid response or on a failure.
        DialogUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_cancel_trip), false, null);
        // The body carries the stored trip id, user id and token, plus the reason, which is sent
        // as an empty string when empty.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", sessionPrefs.getTripId());
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("cancel_reason", reason);

            // enqueue runs the call off the main thread, and Retrofit delivers both callbacks on
            // the main thread on Android.
            ApiClient.getClient().create(ApiService.class)
                    .cancelTrip(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            // Only a response that contentParser accepts stops the wait timer and
                            // reaches the callback.
                            if (contentParser.isValid(response)) {
                                DialogUtils.removeCustomProgressDialog();
                                stopWaitTimer();
                                if (callback != null)
                                    callback.onCancelTrip(response.body());
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                            // On failure the callback is not called and the wait timer keeps
                            // running.
                            LogUtils.logThrowable(MainDrawerActivity.class.getSimpleName(), t);
                            DialogUtils.removeCustomProgressDialog();
                        }
                    });

        } catch (JSONException e) {
            // Reached only if building the JSON fails; then no request is sent and no callback
            // runs.
            LogUtils.logException("MapFragment", e);
        }

    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // The internet dialog is shown while offline and hidden again as soon as connectivity
        // returns.
        if (connected) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onApproved() {
        // Approval and decline go straight to the base handlers.
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }

    @Override
    public void onClientConnected(Bundle bundle) {
    }

    /**
     * When google client is suspended.
     *
     * @param value reason
     */
    @Override
    public void onClientSuspended(int value) {
        LogUtils.logMessage("MainDrawerActivity", "Google Client Suspended");
    }

    /**
     * When the connection of the client fails.
     *
     * @param connectionResult
     */
    @Override
    public void onClientConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.logMessage("MainDrawerActivity", connectionResult.getErrorMessage());
    }

    /**
     * Updates the current location and forwards it to the location listener.
     *
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {
        // The listener receives the raw fix while currentLocation holds the smoothed one; a null
        // fix skips the update but is still passed to the listener.
        updateLocation(location);
        if (locationListener != null)
            locationListener.onLocationUpdate(location);
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        // The toggle listener hears of the change before the base foreground or background handler
        // runs.
        if (drawerToggleListener != null) {
            drawerToggleListener.onToggle(isForeground);
        }
        if (isForeground) {
            onAppForeground();
        } else {
            onAppBackground();
        }
    }

    /**
     * Smooths the given location and stores it as the user's current location.
     *
     * @param location
     */
    private void updateLocation(final Location location) {

        // Null fixes are dropped here without touching the smoother.
        if (location == null) {
            return;
        }

        // The first fix since currentLocation was last set becomes currentLocation itself, so the
        // caller's Location object is changed in place by the lines below. Only latitude,
        // longitude and accuracy are overwritten; time, speed and bearing stay those of that
        // stored fix.
        if (currentLocation == null) {
            currentLocation = location;
        }

        // Every fix goes through the shared smoother before its result is copied out.
        locationSmoother.process(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
        currentLocation.setLatitude(locationSmoother.getLatitude());
        currentLocation.setLongitude(locationSmoother.getLongitude());
        currentLocation.setAccuracy(locationSmoother.getAccuracy());
    }


    public void updateSearchAddress(String address) {
        // Only when the search adapter exists: sets its address, then asks for the last known
        // location, whose result sets the search bounds later in a callback.
        if (searchAdapter != null) {
            searchAdapter.setAddress(address);
            locationHelper.getLastLocation(MainDrawerActivity.this, location -> updateSearchBounds(location));
        }
    }

    private void updateSearchBounds(Location location) {
        // Replaces currentLocation with the raw last-known location and drops the smoothed value;
        // a null result sets the field to null and shows a toast.
        currentLocation = location;
        if (currentLocation != null) {
            LatLng latLng = new LatLng(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude());
            // Both corners are the same point, so the bounds have no area; a fix at 40.0, -3.0
            // gives corners (40.0, -3.0) and (40.0, -3.0).
            RectangularBounds bounds = RectangularBounds.newInstance(latLng, latLng);
            searchAdapter.setBounds(bounds);
        } else {
            DialogUtils.showToast(getResources().getString(R.string.text_location_not_found), MainDrawerActivity.this);
        }
    }
}
