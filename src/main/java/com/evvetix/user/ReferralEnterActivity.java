/*
 * Asks a new user for a referral code or lets them skip, then reports the choice to the server.
 * onCreate takes the session token out of sessionPrefs and keeps it in referralToken, so the
 * stored session has no token until the server accepts the referral step. onClick picks skip or
 * submit, and submitReferral sends the request, restoring the token and moving on if it succeeds
 * or showing the invalid-code row if it does not. onSaveInstanceState carries the held token
 * across recreation.
 */
package com.evvetix.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralEnterActivity extends BaseActivity {

    private MyFontEdittextView referralCodeInput;
    private LinearLayout invalidReferralLayout;
    private String referralToken;

    /**
     * isSkip is sent as the is_skip flag, with 1 for skip and 0 for submit. The progress dialog
     * opens before the request and is closed in each response or failure branch, so the user
     * cannot act twice while it runs.
     */
    private void submitReferral(final int isSkip) {
        DialogUtils.showProgress(this, getResources().getString(R.string.msg_waiting_for_apply_referral), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", referralToken);

            String referralCode;
            // On skip, the code sent is the one already in sessionPrefs instead of the text field,
            // so an empty field does not matter.
            if (isSkip == 1) {
                referralCode = sessionPrefs.getReferralCode();

            } else {
                referralCode = referralCodeInput.getText().toString();
            }
            jsonObject.put("referral_code", referralCode);
            jsonObject.put("is_skip", isSkip);
            ApiClient.getClient().create(ApiService.class)
                    .applyReferral(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (contentParser.isValid(response)) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                // The held token goes back into sessionPrefs only here, on
                                // success, together with the referral code returned by the server,
                                // before goToNextScreen leaves.
                                sessionPrefs.setToken(referralToken);
                                sessionPrefs.setReferralCode(response.body().getReferralCode());
                                DialogUtils.hideProgress();
                                DialogUtils.showMessage(response.body().getMessage(), ReferralEnterActivity.this);
                                goToNextScreen();
                            } else {
                                DialogUtils.hideProgress();
                                // A rejected code keeps the user on this screen with the token
                                // still held, so they can correct the code and submit again or
                                // skip.
                                setInvalidReferralVisible(true);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    LogUtils.logThrowable(ReferralEnterActivity.class.getSimpleName(), t);
                    // On a network error the token stays held and not stored, and the user can
                    // retry from this screen.
                    DialogUtils.hideProgress();
                    DialogUtils.showToast(getString(R.string.error_code_unknown), ReferralEnterActivity.this);
                }
            });
        } catch (JSONException io) {
            LogUtils.logException("ReferralEnterActivity", io);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
     */
    private void setInvalidReferralVisible(boolean visible) {
        if (visible) {
            invalidReferralLayout.setVisibility(View.VISIBLE);
        } else {
            invalidReferralLayout.setVisibility(View.GONE);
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
        // Only emptiness is checked locally; whether the code is valid is decided by the server.
        return !TextUtils.isEmpty(referralCodeInput.getText().toString());
    }

    @Override
    public void goBack() {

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
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }


    @Override
    public void onBackPressed() {
        // Back leaves through exitToHome instead of returning to the previous screen.
        exitToHome(this);
    }

    @Override
    public void onClick(View v) {
        // Starts at 0 (submit). Skip sets 1 and does not validate, submit returns early on an
        // empty field, and any other view id returns without sending a request.
        int isSkip = 0;
        switch (v.getId()) {
            case R.id.btnReferralSkip:
                isSkip = 1;
                break;
            case R.id.btnReferralSubmit:
                if (!validate())
                    return;
                break;
            default:
                return;
        }
        submitReferral(isSkip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_enter);
        invalidReferralLayout = findViewById(R.id.llInvalidReferral);
        referralCodeInput = findViewById(R.id.etReferralCode);
        MyFontButton btnReferralSkip = findViewById(R.id.btnReferralSkip);
        MyFontButton btnReferralSubmit = findViewById(R.id.btnReferralSubmit);
        btnReferralSkip.setOnClickListener(this);
        btnReferralSubmit.setOnClickListener(this);
        setInvalidReferralVisible(false);
        // The token is held here and only stored again once the referral step succeeds.
        this.referralToken=sessionPrefs.getToken();
        sessionPrefs.setToken(null);
        // Recreated (e.g. rotated): the stored token is already cleared; the held one was saved.
        if (savedInstanceState != null) {
            referralToken = savedInstanceState.getString("referralToken");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated activity would lose the token, since sessionPrefs no longer
        // holds it.
        outState.putString("referralToken", referralToken);
    }


    @Override
    protected void onResume() {
        super.onResume();
        setConnectivityListener(this);
        setForegroundListener(this);
    }
}
