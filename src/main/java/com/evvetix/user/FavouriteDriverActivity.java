/*
 * Shows the signed-in user's favourite drivers in a list loaded from the server, and removes a
 * driver when its row is tapped. The activity owns the `drivers` list and hands that same instance
 * to the adapter, so every load or removal changes the list in place, calls notifyDataSetChanged,
 * and then uses the list size to choose between the empty label and the list. The add button opens
 * AddFavouriteDriverActivity with request code 31, and a RESULT_OK return reloads the list. Both
 * network calls show a non-cancellable progress dialog first and hide it when the request responds
 * or fails.
 */
package com.evvetix.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.adapter.FavouriteDriverAdapter;
import com.evvetix.user.fragments.FeedbackFragment;
import com.evvetix.user.interfaces.ConnectivityListener;
import com.evvetix.user.interfaces.ForegroundListener;
import com.evvetix.user.models.datamodels.FavouriteDriver;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.FavouriteDriverResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteDriverActivity extends BaseActivity {

    /**
     * Hidden whenever a load or removal leaves `drivers` empty, so that `emptyView` shows in its
     * place.
     */
    private RecyclerView driverList;
    private FavouriteDriverAdapter adapter;
    /**
     * The adapter holds this exact instance from setupRecyclerView onward, so it must be changed
     * with clear, addAll or remove and never reassigned; a new list would leave the adapter
     * drawing the old one.
     */
    private ArrayList<FavouriteDriver> drivers = new ArrayList<>();
    /**
     * Made visible only when `drivers` is empty after a successful load or removal; otherwise it
     * is GONE.
     */
    private TextView emptyView;

    @Override
    public void onForegroundChanged(boolean isForeground) {
        if (isForeground) {
            onAppForeground();
        } else {
            onAppBackground();
        }
    }

    @Override
    protected boolean validate() {
        return false;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * While offline, BaseActivity's internet dialog covers the screen; it is dismissed as soon as
     * connectivity returns.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }

    /**
     * Request code 31 matches the one used in onClick. A cancelled or other result leaves the
     * current list as it is, and only RESULT_OK reloads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 31 && resultCode == RESULT_OK) {
            loadFavouriteDrivers();
        }
    }

    @Override
    public void onBackPressed() {
        // The reverse slide undoes the forward slide used when the add screen opens in onClick.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        // Only the add button is registered with this listener in onCreate, so any other view id
        // is ignored.
        if (view.getId() == R.id.btnAddDriver) {
            Intent intent = new Intent(this, AddFavouriteDriverActivity.class);
            startActivityForResult(intent, 31);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_driver);
        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_favourite_driver));
        emptyView = findViewById(R.id.tvNoFavourite);

        Button addDriver = findViewById(R.id.btnAddDriver);
        addDriver.setOnClickListener(this);
        // The recycler and adapter are set up before the first load, because the load callback
        // uses adapter, driverList and emptyView.
        setupRecyclerView();
        loadFavouriteDrivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration runs on every resume, not just in onCreate, so this activity is registered
        // again after returning from another screen.
        setConnectivityListener((ConnectivityListener) this);
        setForegroundListener((ForegroundListener) this);
    }

    private void setupRecyclerView() {
        driverList = findViewById(R.id.rcvFavouriteDriver);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        driverList.setLayoutManager(layoutManager);
        // The anonymous subclass turns a row tap directly into a removal request for that
        // position, with no confirmation step.
        adapter = new FavouriteDriverAdapter(drivers) {
            @Override
            public void onDriverClicked(int position) {
                removeFavouriteDriver(position);
            }
        };
        driverList.setAdapter(adapter);
    }

    /**
     * Sends user_id and token and replaces the list with the server's favourites. It runs on
     * create and again after a driver is added.
     */
    private void loadFavouriteDrivers() {
        String msgLoading = getResources().getString(R.string.msg_waiting_for_ratting);
        DialogUtils.showCustomProgressDialog(this, msgLoading, false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            ApiClient.getClient().create(ApiService.class)
                    .getFavouriteDrivers(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<FavouriteDriverResponse>() {
                        @Override
                        public void onResponse(Call<FavouriteDriverResponse> apiCall, Response<FavouriteDriverResponse> apiResponse) {
                            DialogUtils.hideCustomProgressDialog();
                            // If the validator rejects the response or the body is null, only the
                            // dialog is hidden and the list and views stay unchanged.
                            if (ResponseValidator.getInstance().isSuccessful(apiResponse)
                                    && apiResponse.body() != null) {
                                if (apiResponse.body().isSuccess()) {
                                    // Clearing before addAll replaces the list instead of
                                    // appending, so repeated loads do not duplicate drivers.
                                    drivers.clear();
                                    drivers.addAll(apiResponse.body().getFavouriteDrivers());
                                    adapter.notifyDataSetChanged();
                                    if (drivers.isEmpty()) {
                                        emptyView.setVisibility(View.VISIBLE);
                                        driverList.setVisibility(View.GONE);
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                        driverList.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // A server-side failure with a successful HTTP response is
                                    // reported through its error code, and the old list stays on
                                    // screen.
                                    DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(),
                                            FavouriteDriverActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<FavouriteDriverResponse> apiCall, Throwable error) {
                            LogUtils.logThrowable(FeedbackFragment.class.getSimpleName(), error);
                            DialogUtils.hideCustomProgressDialog();
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(FavouriteDriverActivity.class.getSimpleName(), e);
        }
    }

    /**
     * `position` is the adapter row that was tapped. The provider id is read from `drivers` before
     * the request is sent, and the same index is removed when the request succeeds. Example:
     * tapping row 2 of [A, B, C] sends C's provider_id and, on success, leaves [A, B].
     */
    public void removeFavouriteDriver(final int position) {
        String msgLoading = getResources().getString(R.string.msg_waiting_for_ratting);
        DialogUtils.showCustomProgressDialog(this, msgLoading, false, null);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("provider_id", drivers.get(position).getProviderId());
            ApiClient.getClient().create(ApiService.class)
                    .removeFavouriteDriver(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                            DialogUtils.hideCustomProgressDialog();
                            if (ResponseValidator.getInstance().isSuccessful(apiResponse)
                                    && apiResponse.body() != null) {
                                if (apiResponse.body().isSuccess()) {
                                    // Removes by the index captured at tap time, not by provider
                                    // id, so this relies on the list not changing while the
                                    // request is in flight.
                                    drivers.remove(position);
                                    adapter.notifyDataSetChanged();
                                    // This visibility switch repeats the one in
                                    // loadFavouriteDrivers, so removing the last driver brings up
                                    // the empty label.
                                    if (drivers.isEmpty()) {
                                        emptyView.setVisibility(View.VISIBLE);
                                        driverList.setVisibility(View.GONE);
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                        driverList.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(),
                                            FavouriteDriverActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> apiCall, Throwable error) {
                            LogUtils.logThrowable(FeedbackFragment.class.getSimpleName(), error);
                            DialogUtils.hideCustomProgressDialog();
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(FavouriteDriverActivity.class.getSimpleName(), e);
        }
    }
}
