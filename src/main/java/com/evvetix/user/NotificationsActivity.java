/*
 * Lists the user's notifications through ListScreenActivity: onCreate passes the layout, title,
 * list and empty view to showList, request picks the notifications call, rowsOf takes its list,
 * and bind shows each message above its date.
 */
package com.evvetix.user;

import android.os.Bundle;
import android.widget.TextView;

import com.evvetix.user.models.datamodels.UserNotification;
import com.evvetix.user.models.responses.NotificationResponse;
import com.evvetix.user.network.ApiService;

import java.util.List;

import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * The messages the server has pushed to the user: the message, then its date.
 */
public class NotificationsActivity extends ListScreenActivity<NotificationResponse, UserNotification> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, since showList sets the content view and starts the load.
        showList(R.layout.activity_notifications, R.string.text_notifications, R.id.lvNotifications,
                R.id.tvNoNotifications);
    }

    @Override
    protected Call<NotificationResponse> request(ApiService service, RequestBody body) {
        return service.getNotifications(body);
    }

    @Override
    protected List<UserNotification> rowsOf(NotificationResponse body) {
        return body.getNotifications();
    }

    @Override
    protected void bind(UserNotification notification, TextView firstLine, TextView secondLine) {
        firstLine.setText(notification.getMessage());
        // formatDate falls back to the raw text when the date cannot be parsed.
        secondLine.setText(formatDate(notification.getDate()));
    }
}
