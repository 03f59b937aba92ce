/*
 * Lists the drivers the server offers for adding as favourites and adds the one the user taps.
 * onCreate sets up the list in selection mode and calls loadDrivers. That call fills the shared
 * drivers list from the server and switches between the list and the empty message. A tap on a
 * row's add button calls addFavouriteDriver with that row's driver. The screen finishes with
 * RESULT_OK only once the server confirms the add. Each request shows a blocking loader that is
 * hidden on every outcome.
 */
package com.evvetix.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.adapter.FavouriteDriverAdapter;
import com.evvetix.user.models.datamodels.FavouriteDriver;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.FavouriteDriverResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drivers of the user's past trips that are not favourites yet. Tapping a row's add button makes
 * that driver a favourite and returns RESULT_OK (FavouriteDriverActivity, request 31).
 */
public class AddFavouriteDriverActivity extends ScreenActivity {

    /**
     * Final, so the same list object is handed to the adapter and later refilled in place. A tap
     * position is looked up in this same list.
     */
    private final ArrayList<FavouriteDriver> drivers = new ArrayList<>();
    private FavouriteDriverAdapter adapter;
    private RecyclerView driverList;
    private TextView emptyView;

    /**
     * There is no input on this screen, so validation always reports false and is never used for a
     * decision here.
     */
    @Override
    protected boolean validate() {
        return false;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * Row clicks arrive through the adapter's onDriverClicked, not through this listener.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favourite_driver);
        setupToolbar();
        setToolbarTitle(getString(R.string.text_add_favourite_driver));
        emptyView = findViewById(R.id.tvNoDriverToAdd);
        driverList = findViewById(R.id.rcvAddFavouriteDriver);
        driverList.setLayoutManager(new LinearLayoutManager(this));
        // The anonymous subclass maps a row position back to the driver in the drivers list and
        // starts the add request for it.
        adapter = new FavouriteDriverAdapter(drivers) {
            @Override
            public void onDriverClicked(int position) {
                // NO_POSITION is skipped, so a tap on a row that is being removed or re-laid out
                // cannot index the list at -1.
                if (position != RecyclerView.NO_POSITION) {
                    addFavouriteDriver(drivers.get(position));
                }
            }
        };
        // Before any row is built: rows show the add icon.
        adapter.setSelectionMode(true);
        driverList.setAdapter(adapter);
        // Loading starts as the screen is created. The list and empty view keep their layout
        // visibility until the first successful response calls showList.
        loadDrivers();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Exactly one of the two views is visible at a time: the empty message when there are no
     * drivers, otherwise the list.
     */
    private void showList(boolean hasDrivers) {
        emptyView.setVisibility(hasDrivers ? View.GONE : View.VISIBLE);
        driverList.setVisibility(hasDrivers ? View.VISIBLE : View.GONE);
    }

    private void loadDrivers() {
        DialogUtils.showLoading(this, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            ApiClient.getClient().create(ApiService.class)
                    .getDriversForFavourite(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<FavouriteDriverResponse>() {
                        @Override
                        public void onResponse(Call<FavouriteDriverResponse> call, Response<FavouriteDriverResponse> response) {
                            DialogUtils.hideLoading();
                            if (contentParser.isValid(response)) {
                                if (response.body().isSuccess()) {
                                    // The old rows are cleared before the new ones are added, so a
                                    // reload never duplicates drivers. A null list from the server
                                    // counts as empty and shows the empty message.
                                    drivers.clear();
                                    if (response.body().getFavouriteDrivers() != null) {
                                        drivers.addAll(response.body().getFavouriteDrivers());
                                    }
                                    adapter.notifyDataSetChanged();
                                    showList(!drivers.isEmpty());
                                } else {
                                    DialogUtils.showResponseMessage(response.body().getErrorCode(),
                                            AddFavouriteDriverActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<FavouriteDriverResponse> call, Throwable t) {
                            LogUtils.logThrowable(TAG, t);
                            DialogUtils.hideLoading();
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(TAG, e);
            DialogUtils.hideLoading();
        }
    }

    /**
     * Only the provider id identifies the driver to the server. The user id and token come from
     * the stored session.
     */
    private void addFavouriteDriver(FavouriteDriver driver) {
        DialogUtils.showLoading(this, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("provider_id", driver.getProviderId());
            ApiClient.getClient().create(ApiService.class)
                    .addFavouriteDriver(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            DialogUtils.hideLoading();
                            if (contentParser.isValid(response)) {
                                // Success closes the screen with RESULT_OK, and the calling screen
                                // uses that result to refresh its favourites. A refusal shows the
                                // error code's message and keeps this list open.
                                if (response.body().isSuccess()) {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                } else {
                                    DialogUtils.showResponseMessage(response.body().getErrorCode(),
                                            AddFavouriteDriverActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                            // A failed request only hides the loader. The list stays as it was, so
                            // the user can tap again.
                            LogUtils.logThrowable(TAG, t);
                            DialogUtils.hideLoading();
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(TAG, e);
            DialogUtils.hideLoading();
        }
    }
}
