package com.evvetix.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.d.b.BaseResponse;
import com.evvetix.user.d.c.AppSession;
import com.evvetix.user.e.ApiClient;
import com.evvetix.user.e.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import f.b_2;
import f.d_2;
import f.l;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralDisplayActivtiy extends BaseActivity {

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

    private void loadReferralCredit() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("user_id", sessionPrefs.getUserId());
            ApiClient.getInstance().create(ApiService.class)
                    .getReferralCredit(ApiClient.toBody(jsonObject)).a(new d_2<BaseResponse>() {
                @Override
                public void a(b_2<BaseResponse> call, l<BaseResponse> response) {
                    if (responseChecker.isValidResponse(response)) {
                        if (response.c().isSuccess()) {
                            ((TextView) findViewById(R.id.tvUserReferralCradit))
                                    .setText(String.format("%s %s",
                                            response.c().getBalance(), AppSession.getInstance().getCurrencySymbol()));
                        } else {
                            DialogUtils.showAlert(response.c().getErrorMessage(), ReferralDisplayActivtiy.this);
                        }
                    }
                }

                @Override
                public void a(b_2<BaseResponse> call, Throwable t) {
                    LogUtils.logThrowable(ReferralDisplayActivtiy.class.getSimpleName(), t);
                }
            });
        } catch (JSONException io) {
            LogUtils.logException(ReferralDisplayActivtiy.class.getSimpleName(), io);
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
        return false;
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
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
        super.onBackPressed();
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
        loadReferralCredit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        addConnectivityListener(this);
        addForegroundListener(this);
    }


}
