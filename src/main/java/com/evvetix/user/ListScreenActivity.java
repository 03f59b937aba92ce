/*
 * Loads one list from the server and shows it in a ListView. A subclass's onCreate calls showList,
 * which builds the adapter over the shared rows list and then starts load. load posts the user id
 * and token through the subclass's request. On success it replaces rows with rowsOf the body and
 * refreshes the adapter. Each row uses the platform two-line layout and is filled by the
 * subclass's bind. showList must run before any answer arrives, because the callback uses adapter.
 */
package com.evvetix.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A screen that lists what one server call returns for the signed-in user: two lines per row, and a
 * text while the list is empty.
 */
public abstract class ListScreenActivity<B extends BaseResponse, T> extends ScreenActivity {

    /**
     * The adapter is built over this same instance, so load clears and refills it in place and
     * then only needs notifyDataSetChanged for the ListView to follow.
     */
    private final ArrayList<T> rows = new ArrayList<>();
    private ArrayAdapter<T> adapter;

    /** The call that answers the list, with the user_id and token body. */
    protected abstract Call<B> request(ApiService service, RequestBody body);

    /**
     * Takes the rows out of a successful body; a null result leaves the list empty instead of
     * failing.
     */
    protected abstract List<T> rowsOf(B body);

    /**
     * Called on every getView, recycled views included, so it must set both lines each time or an
     * old row's text stays visible.
     */
    protected abstract void bind(T row, TextView firstLine, TextView secondLine);

    /** Sets the content view and the title, then loads the list. */
    protected void showList(int layoutId, int titleId, int listId, int emptyId) {
        setContentView(layoutId);
        setupToolbar();
        setToolbarTitle(getString(titleId));
        ListView listView = findViewById(listId);
        // The empty view is shown whenever rows is empty, which includes the time before the first
        // answer arrives.
        listView.setEmptyView(findViewById(emptyId));
        adapter = new ArrayAdapter<T>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // super.getView has already put the item's toString in text1; bind overwrites both
                // lines with the subclass's own text.
                bind(getItem(position), view.findViewById(android.R.id.text1), view.findViewById(android.R.id.text2));
                return view;
            }
        };
        listView.setAdapter(adapter);
        load();
    }

    @Override
    protected boolean validate() {
        // A list screen has no input to check.
        return false;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse of the slide_in_right / slide_out_left transition used when screens are
        // opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /** A server timestamp as the other lists show dates, e.g. "Tue, 5 Mar 2024 3:30 PM"; unreadable text as it is. */
    protected String formatDate(String serverTime) {
        try {
            Date date = contentParser.serverTimeFormat.parse(serverTime);
            return contentParser.dateTextFormat.format(date) + " " + contentParser.timeFormat.format(date);
        } catch (ParseException e) {
            return serverTime;
        }
    }

    private void load() {
        // The loading dialog is not cancelable, so every path below hides it, including a JSON
        // error before any call is made.
        DialogUtils.showLoading(this, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            request(ApiClient.getClient().create(ApiService.class), ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<B>() {
                        @Override
                        public void onResponse(Call<B> call, Response<B> response) {
                            DialogUtils.hideLoading();
                            if (contentParser.isValid(response)) {
                                if (response.body().isSuccess()) {
                                    // Replacing rather than appending means a second load never
                                    // duplicates rows.
                                    rows.clear();
                                    if (rowsOf(response.body()) != null) {
                                        rows.addAll(rowsOf(response.body()));
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // An unsuccessful body keeps the previous rows and shows the
                                    // message for its error code.
                                    DialogUtils.showResponseMessage(response.body().getErrorCode(),
                                            ListScreenActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<B> call, Throwable t) {
                            // A network failure is only logged; the list keeps what it had, so the
                            // empty view stays if nothing was loaded before.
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
