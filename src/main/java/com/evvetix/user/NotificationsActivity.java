package com.evvetix.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetix.user.models.datamodels.UserNotification;
import com.evvetix.user.models.responses.NotificationResponse;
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
 * The messages the server has pushed to the user.
 */
public class NotificationsActivity extends BaseActivity {

    private final ArrayList<UserNotification> notifications = new ArrayList<>();
    private NotificationAdapter adapter;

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
        setContentView(R.layout.activity_notifications);
        setupToolbar();
        setToolbarTitle(getString(R.string.text_notifications));
        ListView listView = findViewById(R.id.lvNotifications);
        listView.setEmptyView(findViewById(R.id.tvNoNotifications));
        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);
        loadNotifications();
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

    private void loadNotifications() {
        DialogUtils.showLoading(this, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            ApiClient.getClient().create(ApiService.class)
                    .getNotifications(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<NotificationResponse>() {
                        @Override
                        public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                            DialogUtils.hideLoading();
                            if (contentParser.isValid(response)) {
                                if (response.body().isSuccess()) {
                                    notifications.clear();
                                    if (response.body().getNotifications() != null) {
                                        notifications.addAll(response.body().getNotifications());
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    DialogUtils.showResponseMessage(response.body().getErrorCode(),
                                            NotificationsActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<NotificationResponse> call, Throwable t) {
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
     * Two lines per row: the message, then its date.
     */
    private class NotificationAdapter extends ArrayAdapter<UserNotification> {
        NotificationAdapter() {
            super(NotificationsActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, notifications);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            UserNotification notification = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(notification.getMessage());
            ((TextView) view.findViewById(android.R.id.text2)).setText(notification.getDate());
            return view;
        }
    }
}
