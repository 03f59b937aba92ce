package com.evvetix.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetix.user.models.datamodels.WalletHistory;
import com.evvetix.user.models.responses.WalletHistoryResponse;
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
 * The wallet ledger: top-ups and trip charges, newest as the server orders them.
 */
public class WalletHistoryActivity extends BaseActivity {

    private final ArrayList<WalletHistory> rows = new ArrayList<>();
    private HistoryAdapter adapter;

    @Override
    protected boolean validate() {
        return false;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        if (isForeground) {
            onAppForeground();
        } else {
            onAppBackground();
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

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_history);
        setupToolbar();
        setToolbarTitle(getString(R.string.text_wallet_history));
        ListView listView = findViewById(R.id.lvWalletHistory);
        listView.setEmptyView(findViewById(R.id.tvNoWalletHistory));
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        loadWalletHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectivityListener(this);
        setForegroundListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void loadWalletHistory() {
        DialogUtils.showLoading(this, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            ApiClient.getClient().create(ApiService.class)
                    .getWalletHistory(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<WalletHistoryResponse>() {
                        @Override
                        public void onResponse(Call<WalletHistoryResponse> call, Response<WalletHistoryResponse> response) {
                            DialogUtils.hideLoading();
                            if (contentParser.isValid(response)) {
                                if (response.body().isSuccess()) {
                                    rows.clear();
                                    if (response.body().getWalletHistory() != null) {
                                        rows.addAll(response.body().getWalletHistory());
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    DialogUtils.showResponseMessage(response.body().getErrorCode(),
                                            WalletHistoryActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<WalletHistoryResponse> call, Throwable t) {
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
     * Two lines per row: description and amount, then date and the balance after the row.
     */
    private class HistoryAdapter extends ArrayAdapter<WalletHistory> {
        HistoryAdapter() {
            super(WalletHistoryActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            WalletHistory row = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(String.format("%s  %s",
                    row.getDescription(), contentParser.amountFormat.format(row.getAmount())));
            ((TextView) view.findViewById(android.R.id.text2)).setText(String.format("%s  %s",
                    row.getDate(), getString(R.string.text_wallet_balance,
                            contentParser.amountFormat.format(row.getTotalWalletAmount()))));
            return view;
        }
    }
}
