/*
 * Asks for the password of a phone number chosen earlier, whose country and number arrive as
 * intent extras, and signs in through the login API. The password must be non-blank before any
 * request is sent. When saveUserData accepts the response, AppSession is cleared and the app
 * navigates home. The forgot-password link forwards the same phone and country to
 * ForgotPasswordActivity.
 */
package com.evvetix.user;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.interfaces.ConnectivityListener;
import com.evvetix.user.interfaces.ForegroundListener;
import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.responsemodels.LoginResponse;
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

public class EnterPasswordActivity extends BaseActivity {

    private Country selectedCountry;
    private String phoneNumber;
    private MyFontEdittextView passwordInput;

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected)
            hideInternetDialog();
        else
            showInternetDialog();
    }

    @Override
    protected boolean validate() {
        return false;
    }

    @Override
    public void goBack() {
        // Closes the keyboard before leaving so it does not stay open over the previous screen.
        hideKeyboard();
        onBackPressed();
    }

    private void readIntentExtras() {
        // Without extras both fields stay null.
        if (getIntent().getExtras() != null) {
            selectedCountry = getIntent().getExtras().getParcelable("country");
            phoneNumber = getIntent().getExtras().getString("phone");
        }
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {

    }

    @Override
    public void onApproved() {

    }

    @Override
    public void onDeclined() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogin:
                // A blank or whitespace-only password marks the field with an error and focuses
                // it; no request is sent.
                if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                    passwordInput.setError(getString(R.string.msg_enter_password));
                    passwordInput.requestFocus();
                } else {
                    signIn();
                }
                break;
            case R.id.tvForgotPassword:
                openForgotPassword();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_password);
        setupToolbar();
        // White toolbar; its elevation is removed only where setElevation exists, API 21 and up.
        toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_white, null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0f);
        }
        setToolbarTitle("");
        Drawable upArrow = toolbar.getNavigationIcon();
        // Assumes setupToolbar has set a navigation icon, which is tinted black here to show on the
        // white toolbar.
        assert upArrow != null;
        upArrow.setColorFilter(getResources().getColor(R.color.color_black), PorterDuff.Mode.SRC_ATOP);
        readIntentExtras();
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.tvForgotPassword).setOnClickListener(this);
        passwordInput = findViewById(R.id.etPassword);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered again on each resume so connectivity changes reach this screen.
        setConnectivityListener((ConnectivityListener) this);
        setForegroundListener((ForegroundListener) this);
    }

    private void openForgotPassword() {
        Intent intent = new Intent(EnterPasswordActivity.this, ForgotPasswordActivity.class);
        // The next screen gets the same phone and country that this screen received.
        intent.putExtra("phone", phoneNumber);
        intent.putExtra("country", selectedCountry);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void signIn() {
        DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_sing_in), false, null);
        try {
            JSONObject jsonObject = new JSONObject();
            // The phone number goes in the email field, together with the country phone code,
            // device token, app version and a manual login type.
            jsonObject.put("email", phoneNumber);
            jsonObject.put("password", passwordInput.getText().toString());
            jsonObject.put("device_type", "android");
            jsonObject.put("device_token", sessionPrefs.getDeviceToken());
            jsonObject.put("login_by", "manual");
            jsonObject.put("country_phone_code", selectedCountry.getCountryPhoneCode());
            jsonObject.put("app_version", getAppVersion());
            jsonObject.put("country_phone_code", selectedCountry.getCountryPhoneCode());
            ApiClient.getClient().create(ApiService.class).login(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (contentParser.isValid(response)) {
                        assert response.body() != null;
                        // Session data is cleared and home opened only when saveUserData accepts
                        // the response; otherwise the failure is only logged.
                        if (contentParser.saveUserData(response.body(), true, true)) {
                            AppSession.getInstance().clearData();
                            DialogUtils.hideProgressDialog();
                            navigateToHome();
                        } else {
                            DialogUtils.hideProgressDialog();
                            LogUtils.logMessage("RegisterActivity", "LogIn Failed");
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable throwable) {
                    LogUtils.logThrowable(EnterPasswordActivity.class.getSimpleName(), throwable);
                    DialogUtils.hideProgressDialog();
                    // Network failures show a generic error toast.
                    DialogUtils.showToast(getString(R.string.error_code_unknown), EnterPasswordActivity.this);
                }
            });
        } catch (JSONException e) {
            // Logged only; no request is sent in this case.
            LogUtils.logException("SignInActivity", e);
        }
    }
}
