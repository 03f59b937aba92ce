/*
 * Lets a user reset their password either by an emailed link or by a phone OTP, depending on which
 * login methods the session preferences enable. The country and phone number come from intent
 * extras, not from typing, and the phone field is shown disabled. Two radio buttons are kept
 * mutually exclusive by their toggle listeners. Pressing done runs validate, then either
 * sendResetEmail or sendOtpToPhone, and a successful OTP request opens OtpVerifyActivity marked as
 * the forget-password flow.
 */
package com.evvetix.user;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.core.content.res.ResourcesCompat;

import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.interfaces.ConnectivityListener;
import com.evvetix.user.interfaces.ForegroundListener;
import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.OtpResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity {

    /**
     * Set only by readIntentExtras and used both for display and for the OTP request. It stays
     * null when the intent has no extras.
     */
    private Country country;
    private String phone;
    private MyFontEdittextView emailField;
    private RadioButton phoneRadio;
    private RadioButton emailRadio;

    /**
     * Checking phone unchecks email, which calls onEmailToggled(false) and sets phone checked
     * again. Because phone is already checked, that call changes nothing, so the two listeners do
     * not loop.
     */
    private void onPhoneToggled(CompoundButton buttonView, boolean isChecked) {
        emailRadio.setChecked(!isChecked);
    }

    /**
     * The request body holds the phone and the country's phone code. On success the OTP screen is
     * opened instead of finishing this one.
     */
    private void sendOtpToPhone(Country country, String phone) {
        String message = getResources().getString(R.string.msg_loading);
        DialogUtils.showCustomProgressDialog(this, message, false, null);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("phone", phone);
            jsonParams.put("country_phone_code", country.getCountryPhoneCode());
            ApiClient.getClient().create(ApiService.class)
                    .getForgotPasswordOtp(ApiClient.toRequestBody(jsonParams))
                    .enqueue(new Callback<OtpResponse>() {
                        @Override
                        public void onResponse(Call<OtpResponse> apiCall, Response<OtpResponse> apiResponse) {
                            if (contentParser.isValid(apiResponse)
                                    && apiResponse.body() != null) {
                                boolean success = apiResponse.body().isSuccess();
                                DialogUtils.hideCustomProgressDialog();
                                if (success) {
                                    Intent intent = new Intent(ForgotPasswordActivity.this,
                                            OtpVerifyActivity.class);
                                    // onClick passes the field itself as the `country` parameter,
                                    // so the field and the parameter are the same object here.
                                    intent.putExtra("country", ForgotPasswordActivity.this.country);
                                    intent.putExtra("phone", phone);
                                    // These flag extras travel with country and phone, and their
                                    // keys have to match what the receiving activity reads.
                                    intent.putExtra("isOpenForResult", false);
                                    intent.putExtra("is_verified", false);
                                    intent.putExtra("isFromForgetPassword", true);
                                    launchActivity(intent);
                                } else {
                                    DialogUtils
                                            .showResponseMessage(apiResponse.body().getErrorCode(), ForgotPasswordActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<OtpResponse> apiCall, Throwable error) {
                            LogUtils.logThrowable(OtpVerifyActivity.class.getSimpleName(), error);
                            DialogUtils.hideCustomProgressDialog();
                            DialogUtils.showToast(getString(R.string.error_code_unknown), ForgotPasswordActivity.this);
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException("SignInActivity", e);
        }
    }

    /**
     * Sends the trimmed email with "type" set to 1. On success it shows the server's message as a
     * toast and returns to the previous screen.
     */
    private void sendResetEmail(String email) {
        String message = getResources().getString(R.string.msg_loading);
        DialogUtils.showCustomProgressDialog(this, message, false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("type", 1);
            ApiClient.getClient().create(ApiService.class)
                    .forgotPassword(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                            if (contentParser.isValid(apiResponse)
                                    && apiResponse.body() != null) {
                                boolean success = apiResponse.body().isSuccess();
                                DialogUtils.hideCustomProgressDialog();
                                if (success) {
                                    DialogUtils
                                            .showToast(apiResponse.body().getMessage(), ForgotPasswordActivity.this);
                                    // The server message is toasted before leaving, so the user
                                    // sees it after this screen closes.
                                    goToPreviousScreen();
                                } else {
                                    DialogUtils
                                            .showResponseMessage(apiResponse.body().getErrorCode(), ForgotPasswordActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> apiCall, Throwable error) {
                            LogUtils.logThrowable(ForgotPasswordActivity.class.getSimpleName(),
                                    error);
                            DialogUtils.hideCustomProgressDialog();
                            // A transport failure shows a generic unknown-error toast, unlike a
                            // server-side failure, which goes through its error code.
                            DialogUtils.showToast(getString(R.string.error_code_unknown), ForgotPasswordActivity.this);
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(ForgotPasswordActivity.class.getSimpleName(), e);
        }
    }

    private void onEmailToggled(CompoundButton buttonView, boolean isChecked) {
        phoneRadio.setChecked(!isChecked);
    }

    /**
     * Without extras, both country and phone stay null.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            country = getIntent().getExtras().getParcelable("country");
            phone = getIntent().getExtras().getString("phone");
        }
    }

    protected void launchActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        if (isForeground) {
            onAppForeground();
        } else {
            onAppBackground();
        }
    }

    /**
     * In email mode the trimmed text must match Patterns.EMAIL_ADDRESS, and a mismatch focuses the
     * field and sets its error. Phone mode needs no check because the number is prefilled and
     * cannot be edited. If neither radio is checked, a toast asks the user to pick one.
     */
    @Override
    protected boolean validate() {
        String errorMessage = null;
        if (emailRadio.isChecked()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString().trim())
                    .matches()) {
                errorMessage  = getString(R.string.msg_enter_valid_email);
                emailField.requestFocus();
                emailField.setError(errorMessage);
            }
        } else if (!phoneRadio.isChecked()) {
            errorMessage = getString(R.string.msg_select_email_or_phone);
            DialogUtils.showToast(errorMessage, this);
        }

        // Each failing branch sets `errorMessage`, so a null value means the input passed.
        return errorMessage == null;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        //empty
    }

    @Override
    public void onApproved() {
        //empty
    }

    @Override
    public void onDeclined() {
        //empty
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_done) {
            // validate guarantees one radio is checked, so the else branch always means phone
            // mode.
            if (validate()) {
                if (emailRadio.isChecked()) {
                    sendResetEmail(emailField.getText().toString().trim());
                } else {
                    sendOtpToPhone(country, phone);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setupToolbar();
        toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.color_white, null));
        // setElevation exists only from Lollipop (API 21), so older devices keep the default
        // toolbar shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }

        setToolbarTitle("");
        // The navigation icon is tinted black so it shows up on the white toolbar.
        Drawable drawable = toolbar.getNavigationIcon();
        drawable.setColorFilter(getResources().getColor(R.color.color_black),
                PorterDuff.Mode.SRC_ATOP);

        readIntentExtras();

        // These two login flags choose one of three layouts below: both methods, email only, or
        // phone only.
        boolean allowsEmail = sessionPrefs.isLoginByEmail();
        boolean allowsPhone = sessionPrefs.isLoginByPhone();

        MyFontEdittextView phoneField = findViewById(R.id.etContactNumber);
        phoneRadio = findViewById(R.id.rbContactNo);
        LinearLayout phoneLayout = findViewById(R.id.llPassword);
        LinearLayout emailLayout = findViewById(R.id.llEmail);
        emailRadio = findViewById(R.id.rbEmail);
        emailField = findViewById(R.id.etUserEmail);

        // When both methods are allowed, neither radio starts checked, so validate forces the user
        // to choose. The toggle listeners are attached only in this case, because the other cases
        // fix the choice.
        if (allowsEmail && allowsPhone) {
            emailLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);

            emailRadio.setOnCheckedChangeListener(this::onEmailToggled);
            phoneRadio.setOnCheckedChangeListener(this::onPhoneToggled);
            phoneField.setEnabled(false);
            // The number is shown as code, space, phone. For example, code "+44" and phone "12345"
            // display as "+44 12345".
            phoneField.setText(country.getCountryPhoneCode()
                    + " "
                    + phone);
        } else if (allowsEmail) {
            emailRadio.setChecked(true);
            phoneRadio.setChecked(false);

            emailLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);

        } else {
            phoneRadio.setChecked(true);
            emailRadio.setChecked(false);
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneField.setEnabled(false);
            phoneField.setText(country.getCountryPhoneCode()
                    + " "
                    + phone);
        }

        findViewById(R.id.btn_done).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity registers itself with BaseActivity again on each resume. Here the
        // connectivity callback is empty, so only foreground changes have an effect.
        setConnectivityListener((ConnectivityListener) this);
        setForegroundListener((ForegroundListener) this);
    }
}
