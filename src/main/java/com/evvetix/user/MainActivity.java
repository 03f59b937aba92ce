/*
 * Collects a country and phone number and passes them on to sign-in or registration. onCreate
 * reads the country list from contentParser, stores it in appSession and selects the first entry.
 * applyCountry then keeps the chosen country, shows its phone code and caps how long the number
 * can be. The country picker calls applyCountry again. Both buttons run validate first, and only
 * then start the next screen with the country and the trimmed phone as extras.
 */
package com.evvetix.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvetix.user.components.CountryCodeDialog;
import com.evvetix.user.models.datamodels.Country;

import java.util.ArrayList;

/**
 * Sign-in landing screen: country code and phone number, then sign in or register.
 */
public class MainActivity extends ScreenActivity {

    /**
     * Null or empty when no list is available; then no country is ever chosen, the picker does not
     * open and validate always fails.
     */
    private ArrayList<Country> countries;
    private Country country;
    private TextView countryCodeView;
    private EditText phoneInput;
    private CountryCodeDialog countryPicker;

    @Override
    protected boolean validate() {
        // Trimmed, so surrounding spaces do not count towards the length checks.
        String phone = phoneInput.getText().toString().trim();
        String error = null;
        if (country == null) {
            error = getString(R.string.msg_select_country);
        } else if (TextUtils.isEmpty(phone)) {
            error = getString(R.string.msg_enter_number);
        } else if (phone.length() < country.getMinLength() || phone.length() > country.getMaxLength()) {
            error = getPhoneLengthError(country.getMinLength(), country.getMaxLength());
        }
        if (error != null) {
            // Every error is shown on the phone field, the missing-country case included.
            phoneInput.requestFocus();
            phoneInput.setError(error);
        }
        return error == null;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvMainCountryCode:
                showCountryPicker();
                break;
            case R.id.btnMainSignIn:
                if (validate()) {
                    Intent intent = new Intent(this, EnterPasswordActivity.class);
                    intent.putExtra("country", country);
                    intent.putExtra("phone", phoneInput.getText().toString().trim());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
            case R.id.btnMainRegister:
                if (validate()) {
                    Intent intent = new Intent(this, RegisterActivity.class);
                    // Only the registration path sets "login_by"; sign-in passes just the country
                    // and phone.
                    intent.putExtra("login_by", "manual");
                    intent.putExtra("country", country);
                    intent.putExtra("phone", phoneInput.getText().toString().trim());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        countryCodeView = findViewById(R.id.tvMainCountryCode);
        phoneInput = findViewById(R.id.etMainPhone);
        countryCodeView.setOnClickListener(this);
        findViewById(R.id.btnMainSignIn).setOnClickListener(this);
        findViewById(R.id.btnMainRegister).setOnClickListener(this);

        // RegisterActivity and the country pickers read the list from AppSession.
        countries = contentParser.getCountryList();
        appSession.setCountries(countries);
        if (countries != null && !countries.isEmpty()) {
            // The first entry is the default until the user picks another.
            applyCountry(countries.get(0));
        }
    }

    private void showCountryPicker() {
        if (countries == null || countries.isEmpty()) {
            return;
        }
        // A new dialog is built on every open over the current countries list.
        countryPicker = new CountryCodeDialog(this, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> shownCountries) {
                // position refers to the list the dialog passes back, which may differ from
                // countries, so that list is the one indexed.
                applyCountry(shownCountries.get(position));
                // countryPicker is assigned before show, so here it refers to this very dialog.
                countryPicker.dismiss();
            }
        };
        countryPicker.show();
    }

    private void applyCountry(Country country) {
        this.country = country;
        countryCodeView.setText(country.getCountryPhoneCode());
        // Replaces any earlier filter. Switching to a country with a shorter maximum limits
        // further typing, but text that is already longer is not cut and then fails validate.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(country.getMaxLength())});
    }
}
