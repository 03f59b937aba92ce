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

import f.b_2;
import f.d_2;
import f.l;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteDriverActivity extends BaseActivity {

    private RecyclerView driverList;
    private FavouriteDriverAdapter adapter;
    private ArrayList<FavouriteDriver> drivers = new ArrayList<>();
    private TextView emptyView;

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            showLoadingView();
        } else {
            hideLoadingView();
        }
    }

    @Override
    protected boolean validateInput() {
        return false;
    }

    @Override
    public void onBackClicked() {
        onBackPressed();
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        if (connected) {
            handleNetworkConnected();
        } else {
            handleNetworkDisconnected();
        }
    }

    @Override
    public void onConnected() {
        handleConnected();
    }

    @Override
    public void onDisconnected() {
        handleDisconnected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 31 && resultCode == RESULT_OK) {
            loadFavouriteDrivers();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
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
        initToolBar();
        setTitleOnToolBar(getResources().getString(R.string.text_favourite_driver));
        emptyView = findViewById(R.id.tvNoFavourite);

        Button addDriver = findViewById(R.id.btnAddDriver);
        addDriver.setOnClickListener(this);
        setupRecyclerView();
        loadFavouriteDrivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectivityListener((ConnectivityListener) this);
        setForegroundListener((ForegroundListener) this);
    }

    private void setupRecyclerView() {
        driverList = findViewById(R.id.rcvFavouriteDriver);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        driverList.setLayoutManager(layoutManager);
        adapter = new FavouriteDriverAdapter(drivers) {
            @Override
            public void onDriverClicked(int position) {
                removeFavouriteDriver(position);
            }
        };
        driverList.setAdapter(adapter);
    }

    private void loadFavouriteDrivers() {
        String msgLoading = getResources().getString(R.string.msg_waiting_for_ratting);
        DialogUtils.showCustomProgressDialog(this, msgLoading, false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", preferenceHelper.getUserId());
            jsonObject.put("token", preferenceHelper.getSessionToken());
            ApiClient.getClient().a(ApiService.class)
                    .getFavouriteDrivers(ApiClient.makeJSONRequestBody(jsonObject))
                    .a(new d_2<FavouriteDriverResponse>() {
                        @Override
                        public void a(b_2<FavouriteDriverResponse> apiCall, l<FavouriteDriverResponse> apiResponse) {
                            DialogUtils.hideCustomProgressDialog();
                            if (ResponseValidator.getInstance().isSuccessful(apiResponse)
                                    && apiResponse.c() != null) {
                                if (apiResponse.c().isSuccess()) {
                                    drivers.clear();
                                    drivers.addAll(apiResponse.c().getFavouriteDrivers());
                                    adapter.notifyDataSetChanged();
                                    if (drivers.isEmpty()) {
                                        emptyView.setVisibility(View.VISIBLE);
                                        driverList.setVisibility(View.GONE);
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                        driverList.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    DialogUtils.showToast(apiResponse.c().getErrorCode(),
                                            FavouriteDriverActivity.this);
                                }
                            }
                        }

                        @Override
                        public void a(b_2<FavouriteDriverResponse> apiCall, Throwable error) {
                            LogUtils.logThrowable(FeedbackFragment.class.getSimpleName(), error);
                            DialogUtils.hideCustomProgressDialog();
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(FavouriteDriverActivity.class.getSimpleName(), e);
        }
    }

    public void removeFavouriteDriver(final int position) {
        String msgLoading = getResources().getString(R.string.msg_waiting_for_ratting);
        DialogUtils.showCustomProgressDialog(this, msgLoading, false, null);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", preferenceHelper.getUserId());
            jsonObject.put("token", preferenceHelper.getSessionToken());
            jsonObject.put("provider_id", drivers.get(position).getProviderId());
            ApiClient.getClient().a(ApiService.class)
                    .removeFavouriteDriver(ApiClient.makeJSONRequestBody(jsonObject))
                    .a(new d_2<BaseResponse>() {
                        @Override
                        public void a(b_2<BaseResponse> apiCall, l<BaseResponse> apiResponse) {
                            DialogUtils.hideCustomProgressDialog();
                            if (ResponseValidator.getInstance().isSuccessful(apiResponse)
                                    && apiResponse.c() != null) {
                                if (apiResponse.c().isSuccess()) {
                                    drivers.remove(position);
                                    adapter.notifyDataSetChanged();
                                    if (drivers.isEmpty()) {
                                        emptyView.setVisibility(View.VISIBLE);
                                        driverList.setVisibility(View.GONE);
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                        driverList.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    DialogUtils.showToast(apiResponse.c().getErrorCode(),
                                            FavouriteDriverActivity.this);
                                }
                            }
                        }

                        @Override
                        public void a(b_2<BaseResponse> apiCall, Throwable error) {
                            LogUtils.logThrowable(FeedbackFragment.class.getSimpleName(), error);
                            DialogUtils.hideCustomProgressDialog();
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(FavouriteDriverActivity.class.getSimpleName(), e);
        }
    }
}
