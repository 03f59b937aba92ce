/*
 * Works in one of two modes, chosen by the "isFromForgetPassword" extra, and otpEntered tracks
 * which step the screen is on. In registration mode a valid code is handed straight back to the
 * caller. In reset mode the first valid submit only reveals the new password fields on the same
 * screen. The next submit checks both the code and the password, then sends phone, country code,
 * password and code through resetPassword. On success it shows the server's message and calls
 * navigateToLogin.
 */
package com.evvetix.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes the code the server sent to the phone by SMS. Opened for result by RegisterActivity
 * (RESULT_OK with the code as "otp", sent with the registration), or by ForgotPasswordActivity
 * ("isFromForgetPassword"), where the code leads to choosing a new password and is sent with it.
 * The server checks the code; a wrong one is refused there.
 */
public class OtpVerifyActivity extends ScreenActivity {

    private Country country;
    private String phone;
    private boolean isFromForgetPassword;
    /**
     * Becomes true only in reset mode, after the first valid submit, and is never set back, so
     * every later submit goes to resetPassword.
     */
    private boolean otpEntered;
    private EditText otpInput;
    private LinearLayout newPasswordLayout;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button submitButton;

    @Override
    protected boolean validate() {
        String error = null;
        if (TextUtils.isEmpty(otpInput.getText().toString().trim())) {
            // The code is only checked for being empty here; neither its length nor its characters
            // are checked.
            error = getString(R.string.msg_otp_wrong);
            otpInput.requestFocus();
            otpInput.setError(error);
        } else if (otpEntered) {
            String password = newPasswordInput.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                error = getString(R.string.msg_enter_password);
            } else if (password.length() < 6) {
                error = getString(R.string.msg_enter_valid_password);
            }
            if (error != null) {
                newPasswordInput.requestFocus();
                newPasswordInput.setError(error);
            } else if (!TextUtils.equals(password, confirmPasswordInput.getText().toString().trim())) {
                error = getString(R.string.msg_password_not_match);
                confirmPasswordInput.requestFocus();
                confirmPasswordInput.setError(error);
            }
        }
        return error == null;
    }

    @Override
    public void goBack() {
        hideKeyboard();
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A failed validate does nothing more, because the error is already shown on the field.
        if (view.getId() == R.id.btnOtpSubmit && validate()) {
            if (otpEntered) {
                resetPassword(newPasswordInput.getText().toString().trim());
            } else if (isFromForgetPassword) {
                // The same screen now asks for the new password; the code stays editable, as the
                // server may refuse it.
                otpEntered = true;
                newPasswordLayout.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.text_reset_password);
                newPasswordInput.requestFocus();
            } else {
                hideKeyboard();
                // Trimmed the same way as in resetPassword.
                setResult(Activity.RESULT_OK, new Intent().putExtra("otp", otpInput.getText().toString().trim()));
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verify);
        setupToolbar();
        setToolbarTitle(getString(R.string.text_verify_phone));

        // Without extras, country and phone stay null and the screen runs in registration mode.
        if (getIntent().getExtras() != null) {
            country = getIntent().getExtras().getParcelable("country");
            phone = getIntent().getExtras().getString("phone");
            isFromForgetPassword = getIntent().getExtras().getBoolean("isFromForgetPassword");
        }

        TextView messageView = findViewById(R.id.tvOtpMessage);
        otpInput = findViewById(R.id.etOtp);
        newPasswordLayout = findViewById(R.id.llNewPassword);
        newPasswordInput = findViewById(R.id.etNewPassword);
        confirmPasswordInput = findViewById(R.id.etConfirmPassword);
        submitButton = findViewById(R.id.btnOtpSubmit);
        submitButton.setOnClickListener(this);
        // The country code and a space are put in front only when a country was passed.
        messageView.setText(getString(R.string.msg_enter_otp_sent_to,
                (country != null ? country.getCountryPhoneCode() + " " : "") + phone));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void resetPassword(String password) {
        // The non-cancelable loading dialog stays up until a callback or the JSON error branch
        // hides it.
        DialogUtils.showLoading(this, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("country_phone_code", country.getCountryPhoneCode());
            jsonObject.put("password", password);
            // The code is read again at send time, so an edit made after the password fields
            // appeared is what gets sent.
            jsonObject.put("otp", otpInput.getText().toString().trim());
            ApiClient.getClient().create(ApiService.class)
                    .resetPassword(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            DialogUtils.hideLoading();
                            if (contentParser.isValid(response)) {
                                if (response.body().isSuccess()) {
                                    DialogUtils.showToast(response.body().getMessage(), OtpVerifyActivity.this);
                                    navigateToLogin();
                                } else {
                                    // On a refusal the screen stays in the password step, so the
                                    // user can change the code or password and submit again.
                                    DialogUtils.showResponseMessage(response.body().getErrorCode(),
                                            OtpVerifyActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                            LogUtils.logThrowable(TAG, t);
                            DialogUtils.hideLoading();
                            // Unlike a server refusal, a network failure shows a generic
                            // unknown-error text.
                            DialogUtils.showToast(getString(R.string.error_code_unknown), OtpVerifyActivity.this);
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(TAG, e);
            DialogUtils.hideLoading();
        }
    }
}
