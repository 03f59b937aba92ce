/*
 * Collects a new account's name, email, phone and, for manual sign-up, password, then registers it
 * with the server. A manual sign-up arrives with country and phone already fixed, while a social
 * sign-up arrives with name, email and social id. When email validation or phone verification is
 * on and the contact is not yet verified, attemptRegister first requests an OTP and opens
 * OtpVerifyActivity for a result. onActivityResult then stores the code and calls registerAccount.
 * The country picker, applyCountry and limitPhoneLength keep the phone field's length rules in
 * step with the selected country.
 */
package com.evvetix.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.components.CountryCodeDialog;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.responsemodels.LoginResponse;
import com.evvetix.user.models.responsemodels.OtpResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    /**
     * Copied from sessionPrefs in onCreate. Either one being on makes OTP verification required
     * before registering.
     */
    private boolean emailValidationEnabled;
    private boolean phoneVerificationEnabled;

    /**
     * Set from the is_verified extra for manual sign-ups. When true, registration is sent directly
     * with no OTP step.
     */
    private boolean isVerified = false;
    /**
     * Stays null unless the OTP screen returns a code, so a registration that skipped verification
     * sends whatever toBody makes of null.
     */
    private String otp;
    private ArrayList<Country> countries;
    private CountryCodeDialog countryPicker;
    private MyFontEdittextView firstNameInput;
    private MyFontEdittextView lastNameInput;
    private MyFontEdittextView emailInput;
    private MyFontTextView countryCodeView;
    private MyFontEdittextView phoneInput;
    private MyFontEdittextView passwordInput;
    /**
     * Starts as "manual" but is replaced by the login_by extra whenever the intent has extras. A
     * missing extra leaves it null, which every check here treats as the social path.
     */
    private String loginBy = "manual";
    private Country country;
    private String phone, email = "";
    private int maxPhoneLength;
    private String firstName;
    private String lastName;
    private String socialUniqueId;
    private String countryIso;
    private int minPhoneLength;
    /**
     * Set only by the Yes button of the exit dialog, so that the next onBackPressed really leaves.
     */
    private boolean exitConfirmed;
    private String countryPhoneCode;
    private TextInputLayout passwordLayout;

    /**
     * Invalid input stops here with errors already placed on the fields by validate. Otherwise the
     * flow goes either through requestOtp, OtpVerifyActivity and onActivityResult, or straight to
     * registerAccount.
     */
    private void attemptRegister() {
        if (validate()) {
            if ((emailValidationEnabled || phoneVerificationEnabled) && !isVerified) {
                LogUtils.logMessage(TAG, "get otp for entered contact.");
                requestOtp(countryCodeView.getText().toString(),
                        phoneInput.getText().toString());
            } else {
                registerAccount(loginBy);
            }
        }
    }

    private void showCountryPicker() {
        // A new dialog is built on every open. The callback dismisses it through the field, which
        // is set before show() and so is non-null when a country is chosen.
        countryPicker = null;
        countryPicker = new CountryCodeDialog(this, countries) {
            @Override
            public void onCountrySelected(int choice, ArrayList<Country> selectedCountries) {
                applyCountry(selectedCountries.get(choice));
                countryPicker.dismiss();
            }
        };
        countryPicker.show();
    }

    /**
     * Updates the shown dial code, ISO code and length bounds together. For a country with max
     * length 10, the phone field then refuses an eleventh character.
     */
    private void applyCountry(Country country) {
        this.country = country;
        countryCodeView.setText(country.getCountryPhoneCode());
        countryIso = country.getIso();
        maxPhoneLength = country.getMaxLength();
        minPhoneLength = country.getMinLength();
        limitPhoneLength(maxPhoneLength);
    }

    private void registerAccount(String loginBy) {

        DialogUtils.showProgress(this, getResources().getString(R.string.msg_waiting_for_registering), false, null);
        // Sent as multipart text parts, one RequestBody per field, through registerUser.
        HashMap<String, RequestBody> partMap = new HashMap<>();
        try {
            partMap.put("email", ApiClient.toBody(emailInput.getText().toString()));
            partMap.put("first_name", ApiClient.toBody(firstNameInput.getText().toString()));
            partMap.put("last_name", ApiClient.toBody(lastNameInput.getText().toString()));
            // social_unique_id is first set empty and is replaced only for non-manual logins,
            // which also send an empty password instead of the typed one.
            partMap.put("social_unique_id", ApiClient.toBody(""));
            partMap.put("device_type", ApiClient.toBody("android"));
            partMap.put("device_token", ApiClient.toBody(sessionPrefs.getDeviceToken()));

            if (loginBy.equalsIgnoreCase("manual")) {
                partMap.put("password", ApiClient.toBody(passwordInput.getText().toString()));
            } else {
                partMap.put("password", ApiClient.toBody(""));
                partMap.put("social_unique_id", ApiClient.toBody(socialUniqueId));
            }

            partMap.put("phone", ApiClient.toBody(phoneInput.getText().toString()));
            // Also sends the text of the country code view and the ISO from applyCountry or the
            // intent, so these must be set before this runs.
            partMap.put("otp", ApiClient.toBody(otp));
            partMap.put("country_phone_code", ApiClient.toBody(countryCodeView.getText().toString()));
            partMap.put("device_timezone", ApiClient.toBody(DialogUtils.getTimezone()));
            partMap.put("country", ApiClient.toBody(countryIso));
            partMap.put("login_by", ApiClient.toBody(loginBy));
            partMap.put("app_version", ApiClient.toBody(getAppVersion()));

            ApiClient.getClient().create(ApiService.class)
                    .registerUser(null, partMap).enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (contentParser.isValid(response)) {
                        if (response.body() != null) {
                            // The screen moves on only when the user data was saved. Otherwise the
                            // progress dialog closes and the user stays here.
                            boolean sessionSaved = contentParser.saveUserData(response.body(), true, true);
                            DialogUtils.hideProgress();
                            if (sessionSaved) {
                                AppSession.getInstance().saveSession();
                                goToNextScreen();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    LogUtils.logThrowable(RegisterActivity.class.getSimpleName(), t);
                    DialogUtils.hideProgress();
                    DialogUtils.showToast(getString(R.string.error_code_unknown), RegisterActivity.this);
                }
            });
        } catch (Exception io) {
            LogUtils.logException(RegisterActivity.class.getSimpleName(), io);
            DialogUtils.hideProgress();
        }
    }

    private void requestOtp(String countryCode, String phone) {
        DialogUtils.showProgress(this, getResources().getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("country_phone_code", countryCode);
            // Only the phone and dial code are sent; the server reports through its code whether
            // the contact already exists.
            ApiClient.getClient().create(ApiService.class).sendOtp(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<OtpResponse>() {
                @Override
                public void onResponse(Call<OtpResponse> call, Response<OtpResponse> response) {
                    if (contentParser.isValid(response)) {
                        if (response.body() != null) {
                            boolean isSuccess = response.body().isSuccess();
                            DialogUtils.hideProgress();
                            if (isSuccess) {
                                // Code 102: the contact is already registered
                                if (TextUtils.equals("102",
                                        response.body().getCode())) {
                                    DialogUtils.showError(getResources().getString(R.string.error_user_already_register),
                                            RegisterActivity.this);

                                } else {
                                    // The OTP screen gets the country, the trimmed phone and a
                                    // flag asking it to return a result. The request code 5677
                                    // must match the one checked in onActivityResult.
                                    Intent intent = new Intent(RegisterActivity.this, OtpVerifyActivity.class);
                                    intent.putExtra("country", country);
                                    intent.putExtra("phone", phoneInput.getText().toString().trim());
                                    intent.putExtra("isOpenForResult", true);
                                    startActivityForResult(intent, 5677);
                                }
                            } else {
                                DialogUtils.showMessage(response.body().getMessage(), RegisterActivity.this);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<OtpResponse> call, Throwable t) {
                    LogUtils.logThrowable(RegisterActivity.class.getSimpleName(), t);
                    DialogUtils.hideProgress();
                    DialogUtils.showToast(getString(R.string.error_code_unknown), RegisterActivity.this);
                }
            });
        } catch (JSONException io) {
            LogUtils.logException("SignInActivity", io);
        }
    }


    /**
     * Replaces every filter on the phone field with a single length cap, so any other filter set
     * earlier is dropped each time the country changes.
     */
    private void limitPhoneLength(int length) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(length);
        phoneInput.setFilters(filterArray);
    }

    /**
     * Yes marks the exit as confirmed and runs onBackPressed again, which now takes the leaving
     * branch. No only closes the dialog.
     */
    private void confirmExit() {
        BigLabelDialog confirm = new BigLabelDialog(this,
                getResources().getString(R.string.msg_are_you_sure),
                getResources().getString(R.string.msg_not_save),
                getResources().getString(R.string.text_yes), getResources().getString(R.string.text_no)) {
            @Override
            public void onYesClicked() {
                dismiss();
                exitConfirmed = true;
                RegisterActivity.this.onBackPressed();
            }

            @Override
            public void onNoClicked() {
                dismiss();
            }
        };
        confirm.show();
    }

    /**
     * Manual mode locks the dial code and phone to the verified values from the intent and shows
     * the password field. Social mode unlocks the phone fields, hides the password and pre-fills
     * name and email from the social extras.
     */
    private void setManualMode(boolean manualMode) {
        if (manualMode) {
            countryCodeView.setEnabled(false);
            phoneInput.setEnabled(false);
            countryCodeView.setText(countryPhoneCode);
            phoneInput.setText(phone);
            passwordInput.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            countryCodeView.setEnabled(true);
            phoneInput.setEnabled(true);
            passwordInput.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            firstNameInput.setText(firstName);
            lastNameInput.setText(lastName);
            emailInput.setText(email);
            emailInput.setText(email);
        }
    }


    /**
     * Clears the task's activities so that Main becomes the only screen, then plays the slide-out
     * animation.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAffinity();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * For manual sign-ups the intent's country must be present, since its ISO, dial code and
     * bounds replace the defaults set in onCreate. For social sign-ups only the profile fields are
     * read, so the default country stays.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            loginBy = getIntent().getExtras().getString("login_by");
            if (TextUtils.equals(loginBy, "manual")) {
                country = getIntent().getExtras().getParcelable("country");
                isVerified = getIntent().getExtras().getBoolean("is_verified");
                phone = getIntent().getExtras().getString("phone");
                countryIso = country.getIso();
                countryPhoneCode = country.getCountryPhoneCode();
                minPhoneLength = country.getMinLength();
                maxPhoneLength = country.getMaxLength();
                limitPhoneLength(maxPhoneLength);
            } else {
                email = getIntent().getExtras().getString("email");
                firstName = getIntent().getExtras().getString("first_name");
                lastName = getIntent().getExtras().getString("last_name");
                socialUniqueId = getIntent().getExtras().getString("social_unique_id");
                getIntent().getExtras().getString("picture");
            }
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
        // Checks run in a fixed order and stop at the first failure, so only one field shows an
        // error at a time: name, email, password (only when visible), phone empty, then phone
        // length. Returns true only when no error was set.
        String error = null;
        if (TextUtils.isEmpty(firstNameInput.getText().toString().trim())) {
            error = getString(R.string.msg_enter_name);
            firstNameInput.requestFocus();
            firstNameInput.setError(error);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString().trim())
                .matches() && sessionPrefs.isEmailValidationEnabled()) {
            error = getString(R.string.msg_enter_valid_email);
            emailInput.requestFocus();
            emailInput.setError(error);
        } else if (passwordInput.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                error = getString(R.string.msg_enter_password);
            } else if (passwordInput.getText().toString().trim().length() < 6) {
                error = getString(R.string.msg_enter_valid_password);
            }

            if (error != null) {
                passwordInput.requestFocus();
                passwordInput.setError(error);
                // CLEAR hides the password toggle icon while the error is shown. The text watcher
                // in onCreate restores it on the next edit.
                passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.CLEAR);
            }

        } else if (TextUtils.isEmpty(phoneInput.getText().toString().trim())) {
            error = getString(R.string.msg_enter_number);
            phoneInput.requestFocus();
            phoneInput.setError(error);
        } else if (phoneInput.getText().toString().length() > maxPhoneLength ||
                phoneInput.getText().toString().length() < minPhoneLength) {
            error = getPhoneLengthError(minPhoneLength, maxPhoneLength);
            phoneInput.requestFocus();
            phoneInput.setError(error);
        }
        return TextUtils.isEmpty(error);
    }

    @Override
    public void goBack() {
        // Hides the keyboard first so it does not stay open over the exit dialog.
        hideKeyboard();
        onBackPressed();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    @Override
    public void onApproved() {

    }

    @Override
    public void onDeclined() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5677: result of the OTP verification screen
        if ((requestCode == 5677
                && resultCode == Activity.RESULT_OK)) {
            // the code typed, which the registration sends for the server to check
            otp = data.getStringExtra("otp");
            // Registration uses the loginBy captured from the intent, so the OTP detour does not
            // change the sign-up type.
            registerAccount(loginBy);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only asks for confirmation. After Yes, the activity finishes and
        // goToMain clears the task and opens Main.
        if (exitConfirmed) {
            super.onBackPressed();
            goToMain();
        } else {
            confirmExit();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegister:
                attemptRegister();
                break;
            case R.id.tvCountryCode:
                showCountryPicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setupToolbar();
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_white));
        setToolbarTitle("");
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_black), PorterDuff.Mode.SRC_ATOP);

        emailValidationEnabled = sessionPrefs.isEmailValidationEnabled();
        phoneVerificationEnabled = sessionPrefs.isPhoneVerificationEnabled();

        firstNameInput = findViewById(R.id.etFirstName);
        lastNameInput = findViewById(R.id.etLastName);
        emailInput = findViewById(R.id.etRegisterEmailId);

        countryCodeView = findViewById(R.id.tvCountryCode);
        phoneInput = findViewById(R.id.etContactNumber);
        passwordInput = findViewById(R.id.etRegisterPassword);
        MyFontTextView tvTerms = findViewById(R.id.tvTerms);
        FloatingActionButton btnRegister = findViewById(R.id.btnRegister);
        passwordLayout = findViewById(R.id.tilPassword);
        btnRegister.setOnClickListener(this);
        countryCodeView.setOnClickListener(this);

        // The first country is applied as a default before the intent is read, so the list must
        // not be empty. A manual sign-up then overrides it with the country from the intent.
        countries = AppSession.getInstance().getCountries();
        applyCountry(countries.get(0));
        readIntentExtras();

        tvTerms.setText(DialogUtils.fromHtml(getResources().getString(R.string.text_trems_and_condition_main,
                sessionPrefs.getTermsUrl(), sessionPrefs.getPrivacyUrl())));
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // Must follow readIntentExtras, because it fills the fields from values that method set.
        setManualMode(TextUtils.equals(loginBy, "manual"));

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit restores the toggle icon that validate hid on a password error.
                passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.MULTIPLY);
            }
        });
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume so that callbacks reach this screen; the connectivity
        // and approval callbacks here do nothing.
        setConnectivityListener(this);
        setForegroundListener(this);
    }
}
