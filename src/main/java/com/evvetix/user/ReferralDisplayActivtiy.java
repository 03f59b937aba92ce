/*
 * Shows the signed-in user's referral code and lets them share it, and loads their referral credit
 * from the server. onCreate fills the code from sessionPrefs, wires the share button to onClick
 * and starts loadReferralCredit once, whose callback later writes the balance into the credit
 * view. onResume registers this screen as connectivity and foreground listener, and those
 * callbacks switch the internet dialog and the app foreground/background handlers.
 */
package com.evvetix.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralDisplayActivtiy extends BaseActivity {

    /**
     * Builds one plain-text line from the app name, the "my referral code is" message and the
     * stored code, joined by single spaces, and hands it to the system chooser so the user picks
     * the target app.
     */
    private void shareReferralCode() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        getResources().getString(R.string.app_name) + " "
                                + getResources().getString(R.string.msg_my_referral_code_is)
                                + " " + sessionPrefs.getReferralCode());

        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_referral_share_with_)));
    }

    /**
     * Posts the session token and user id as a JSON body; the reply arrives on the Retrofit
     * callback after onCreate has returned. Since this runs only from onCreate, the credit shown
     * is not refreshed when the screen resumes.
     */
    private void loadReferralCredit() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("user_id", sessionPrefs.getUserId());
            ApiClient.getClient().create(ApiService.class)
                    .getReferralCredit(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (contentParser.isValid(response)) {
                        // The balance comes first and the currency symbol second, so a balance of
                        // 12.5 with symbol "€" reads "12.5 €".
                        if (response.body().isSuccess()) {
                            ((TextView) findViewById(R.id.tvUserReferralCradit))
                                    .setText(String.format("%s %s",
                                            response.body().getBalance(), AppSession.getInstance().getCurrencySymbol()));
                        } else {
                            DialogUtils.showMessage(response.body().getErrorMessage(), ReferralDisplayActivtiy.this);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // A network failure is only logged, so the credit view keeps whatever text the
                    // layout gave it.
                    LogUtils.logThrowable(ReferralDisplayActivtiy.class.getSimpleName(), t);
                }
            });
        } catch (JSONException io) {
            LogUtils.logException(ReferralDisplayActivtiy.class.getSimpleName(), io);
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
    protected boolean validate() {
        return false;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Shows the internet dialog while offline and hides it again once connectivity returns.
        if (isConnected) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the activity is finished so that closing the screen slides it out to the
        // right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShareReferralCode:
                shareReferralCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_display);
        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_referral));
        MyFontTextView tvUserReferralCode = findViewById(R.id.tvUserReferralCode);
        MyFontButton btnShareReferralCode = findViewById(R.id.btnShareReferralCode);
        btnShareReferralCode.setOnClickListener(this);
        tvUserReferralCode.setText(sessionPrefs.getReferralCode());
        // The code shown is the locally stored one; only the credit needs a server round trip.
        loadReferralCredit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on every resume, so the listeners point at this screen whenever it is the
        // visible one.
        setConnectivityListener(this);
        setForegroundListener(this);
    }


}
