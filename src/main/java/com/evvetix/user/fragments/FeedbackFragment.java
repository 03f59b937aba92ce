/*
 * Shows the screen after a trip ends: trip time and distance from AppSession, the driver's picture
 * and name, a rating bar, a comment box and a favourite toggle. Views are bound in onCreateView
 * and then filled in onActivityCreated. The Done button sends the rating and comment, and on
 * success marks the trip status 2 and returns to the map. The favourite toggle calls the add or
 * remove endpoint based on the AppSession flag. It flips that flag and redraws the icon only after
 * the server confirms. Every request sends the user id and session token from
 * activity.sessionPrefs.
 */
package com.evvetix.user.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.content.res.AppCompatResources;

import com.evvetix.user.R;
import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.GlideHelper;
import com.evvetix.user.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {

    /**
     * Bound in onCreateView and null before it; the callbacks below rely on them still being bound
     * when a reply arrives.
     */
    private MyFontTextView distanceText, timeText, driverNameText;
    private ImageView driverImage;
    private MyFontButton doneButton;
    private MyFontEdittextView commentInput;
    private RatingBar ratingBar;
    private LinearLayout favouriteLayout;
    private ImageView favouriteImage;

    /**
     * This runs after onCreateView, so the view fields are already bound. It relies on
     * AppSession (activity.appSession) already holding the finished trip.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The host styles its toolbar, closes any loading indicator left from the trip and records
        // that the feedback screen is showing; nothing in this class clears that flag.
        activity.setToolbarBackgroundAndElevation(true, R.drawable.toolbar_bg_rounded, R.dimen.toolbar_elevation);
        activity.dismissLoading();
        activity.sessionPrefs.setInFeedbackScreen(true);

        activity.setToolbarTitle(activity.getResources().getString(R.string.text_feed_back));

        // The formatted trip time is followed by a space and the localized minutes label, so a
        // formatted value of 12 reads as 12 and then that label.
        timeText.setText(activity.contentParser.numberFormat.format(AppSession.getInstance().getTripTime()) + " " + activity.getResources().getString(R.string.text_unit_mins));
        // The unit label is chosen from the AppSession unit value by DialogUtils.getUnitLabel
        // rather than fixed text.
        distanceText.setText(activity.contentParser.numberFormat.format(AppSession.getInstance().getTripDistance()) + " " + DialogUtils.getUnitLabel(activity, AppSession.getInstance().getUnit()));

        doneButton.setOnClickListener(this);

        // The picture is scaled to 200 by 200 and shows the ellipse drawable both while loading
        // and on failure; dontAnimate stops a fade over the placeholder.
        GlideHelper.with(activity)
                .load(activity.appSession.getPictureUrl())
                .override(200, 200)
                .placeholder(R.drawable.ellipse)
                .error(R.drawable.ellipse)
                .dontAnimate()
                .into(driverImage);


        driverNameText.setText(activity.appSession.getFirstName() + " " + activity.appSession.getLastName());

        // The icon is drawn from the current flag before the click listener is attached, so it
        // starts in sync with AppSession.
        updateFavouriteIcon();

        favouriteLayout.setOnClickListener(view -> toggleFavourite(view));
    }

    @Override
    public void onClick(View v) {

        // Only the Done button is handled. A rating of 0 means no stars were chosen, so a toast is
        // shown and no request is sent.
        if (v.getId() == R.id.btnFeedBackDone) {
            if (ratingBar.getRating() != 0)
                submitFeedback();
            else
                DialogUtils.showToast(activity.getResources().getString(R.string.msg_give_ratting), activity);
        }
    }

    /**
     * The flag is only read here; it changes later, in the request callback, once the server
     * confirms.
     */
    private void toggleFavourite(View view) {
        if (AppSession.getInstance().isFavouriteDriver()) {
            removeFavourite(AppSession.getInstance().getDriverId());
        } else {
            addFavourite(AppSession.getInstance().getDriverId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        distanceText = (MyFontTextView) view.findViewById(R.id.tvTripDistance);
        timeText = (MyFontTextView) view.findViewById(R.id.tvTripTime);
        driverImage = (ImageView) view.findViewById(R.id.ivDriverImage);
        commentInput = (MyFontEdittextView) view.findViewById(R.id.etComment);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        driverNameText = (MyFontTextView) view.findViewById(R.id.tvDriverFullName);
        doneButton = (MyFontButton) view.findViewById(R.id.btnFeedBackDone);
        favouriteImage = (ImageView) view.findViewById(R.id.ivFavourites);
        favouriteLayout = (LinearLayout) view.findViewById(R.id.llFavourite);

        return view;
    }


    /**
     * Shows a progress dialog, then posts user_id, token and provider_id to add the driver as a
     * favourite.
     */
    private void addFavourite(String driverId) {
        DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_ratting), false, null);

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", activity.sessionPrefs.getUserId());
            jsonObject.put("token", activity.sessionPrefs.getSessionToken());
            jsonObject.put("provider_id", driverId);
            ApiClient.getClient().create(ApiService.class).addFavouriteDriver(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                    // The dialog is hidden before validation, so it closes on any response,
                    // rejected ones included.
                    DialogUtils.hideProgressDialog();
                    if (ResponseValidator.getInstance().isValid(apiResponse) && apiResponse.body() != null) {
                        if (apiResponse.body().isSuccess()) {
                            // Setting the flag before redrawing is what switches the icon to the
                            // filled drawable.
                            AppSession.getInstance().setFavouriteDriver(true);
                            updateFavouriteIcon();
                        } else {
                            DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(), activity);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> apiCall, Throwable th) {
                    // On a network failure the flag and icon stay as they were, so the user can
                    // tap again.
                    LogUtils.logThrowable(FeedbackFragment.class.getSimpleName(), th);
                    DialogUtils.hideProgressDialog();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("FeedbackFragment", e);
        }
    }


    /**
     * A favourite shows the filled heart drawable; otherwise the outlined one is shown.
     */
    private void updateFavouriteIcon() {
        if (AppSession.getInstance().isFavouriteDriver()) {
            favouriteImage.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_favorite_fill));
        } else {
            favouriteImage.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_favorite_strock));
        }
    }

    /**
     * Mirrors addFavourite against the remove endpoint, clearing the flag on success.
     */
    private void removeFavourite(String driverId) {
        DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_ratting), false, null);

        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("user_id", activity.sessionPrefs.getUserId());
            jsonObject.put("token", activity.sessionPrefs.getSessionToken());
            jsonObject.put("provider_id", driverId);

            ApiClient.getClient().create(ApiService.class).removeFavouriteDriver(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                    // Hidden first, for the same reason as in addFavourite.
                    DialogUtils.hideProgressDialog();
                    if (ResponseValidator.getInstance().isValid(apiResponse) && apiResponse.body() != null) {
                        if (apiResponse.body().isSuccess()) {
                            AppSession.getInstance().setFavouriteDriver(false);
                            updateFavouriteIcon();
                        } else {
                            DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(), activity);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> apiCall, Throwable th) {
                    LogUtils.logThrowable(FeedbackFragment.class.getSimpleName(), th);
                    DialogUtils.hideProgressDialog();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("FeedbackFragment", e);
        }
    }

    /**
     * Sends the rating and comment for the trip id stored in session prefs. The RatingBar value is
     * a float widened to double in the JSON, so a half-star rating of 3.5 is sent as 3.5.
     */
    public void submitFeedback() {
        DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_ratting), false, null);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", activity.sessionPrefs.getUserId());
            jsonObject.put("trip_id", activity.sessionPrefs.getTripId());
            // An empty comment is sent as an empty string; only the rating is checked before
            // submitting.
            jsonObject.put("review", commentInput.getText().toString());
            jsonObject.put("rating", ratingBar.getRating());
            jsonObject.put("token", activity.sessionPrefs.getSessionToken());
            ApiClient.getClient().create(ApiService.class).giveRating(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<BaseResponse>() {

                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // With a valid response and body, success stores trip status 2 before
                    // switching to the map. Any other result shows the mapped error message. The
                    // dialog is hidden after either branch.
                    if (ResponseValidator.getInstance().isValid(response) && response.body() != null) {
                        if (response.body().isSuccess()) {
                            activity.appSession.setTripStatus(2);
                            activity.showMapFragment();
                        } else {
                            DialogUtils.showResponseMessage(response.body().getErrorCode(), activity);
                        }
                        DialogUtils.hideProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // A network failure logs the error and hides the dialog; the screen stays
                    // open, so Done can be pressed again.
                    LogUtils.logThrowable(FeedbackFragment.class.getSimpleName(), t);
                    DialogUtils.hideProgressDialog();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("FeedbackFragment", e);
        }
    }
}
