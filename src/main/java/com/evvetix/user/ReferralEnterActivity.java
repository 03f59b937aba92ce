package com.evvetix.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.d.b.BaseResponse;
import com.evvetix.user.e.ApiClient;
import com.evvetix.user.e.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import f.b_2;
import f.d_2;
import f.l;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralEnterActivity extends BaseActivity {

    private MyFontEdittextView referralCodeInput;
    private LinearLayout invalidReferralLayout;
    private String referralToken;

    private void submitReferral(final int isSkip) {
        DialogUtils.showProgress(this, getResources().getString(R.string.msg_waiting_for_apply_referral), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", referralToken);

            String referralCode;
            if (isSkip == 1) {
                referralCode = sessionPrefs.getReferralCode();

            } else {
                referralCode = referralCodeInput.getText().toString();
            }
            jsonObject.put("referral_code", referralCode);
            jsonObject.put("is_skip", isSkip);
            ApiClient.getInstance().create(ApiService.class)
                    .applyReferral(ApiClient.toBody(jsonObject)).a(new d_2<BaseResponse>() {
                @Override
                public void a(b_2<BaseResponse> call, l<BaseResponse> response) {
                    if (responseChecker.isValidResponse(response)) {
                        if (response.c() != null) {
                            if (response.c().isSuccess()) {
                                sessionPrefs.setToken(referralToken);
                                sessionPrefs.setReferralCode(response.c().getReferralCode());
                                DialogUtils.hideProgress();
                                DialogUtils.showAlert(response.c().getMessage(), ReferralEnterActivity.this);
                                goToNextScreen();
                            } else {
                                DialogUtils.hideProgress();
                                setInvalidReferralVisible(true);
                            }
                        }
                    }
                }

                @Override
                public void a(b_2<BaseResponse> call, Throwable t) {
                    LogUtils.logThrowable(ReferralEnterActivity.class.getSimpleName(), t);
                }
            });
        } catch (JSONException io) {
            LogUtils.logException("ReferralEnterActivity", io);
        }
    }

    private void setInvalidReferralVisible(boolean visible) {
        if (visible) {
            invalidReferralLayout.setVisibility(View.VISIBLE);
        } else {
            invalidReferralLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    @Override
    protected boolean validate() {
        return !TextUtils.isEmpty(referralCodeInput.getText().toString());
    }

    @Override
    public void onNavigationClick() {

    }

    @Override
    public void setContentState(boolean loading) {
        if (loading) {
            showContent();
        } else {
            hideContent();
        }
    }

    @Override
    public void onConnected() {
        showConnected();
    }

    @Override
    public void onDisconnected() {
        showDisconnected();
    }


    @Override
    public void onBackPressed() {
        exitActivity(this);
    }

    @Override
    public void onClick(View v) {
        int type = 0;
        switch (v.getId()) {
            case R.id.btnReferralSkip:
                type = 1;
                break;
            case R.id.btnReferralSubmit:
                if (!validate())
                    return;
                break;
            default:
                return;
        }
        submitReferral(type);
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
    }


    @Override
    protected void onResume() {
        super.onResume();
        addConnectivityListener(this);
        addForegroundListener(this);
    }
}
