/*
 * Shows the admin's email address and phone number from sessionPrefs and a thank-you line with the
 * app name. Tapping the email opens an email app addressed to it, and tapping the phone number
 * opens the dialer with it filled in. Both actions read the stored values again, not the displayed
 * text, and do nothing when the value is empty.
 */
package com.evvetix.user;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.utils.DialogUtils;

public class ContactUsActivity extends com.evvetix.user.BaseActivity {

    private MyFontEdittextView etAdminEmail;
    private MyFontEdittextView etAdminPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_contact));

        etAdminEmail = (MyFontEdittextView) findViewById(R.id.etAdminEmail);
        MyFontTextView tvThankYouFor = (MyFontTextView) findViewById(R.id.tvThankYouFor);
        etAdminPhone = (MyFontEdittextView) findViewById(R.id.etAdminPhoneNo);

        // The app name is passed as the format argument of the thank-you string.
        tvThankYouFor.setText(getString(R.string.text_thank_you_for_choosing, getString(R.string.app_name)));

        etAdminEmail.setOnClickListener(this);
        etAdminPhone.setOnClickListener(this);

        loadContactInfo();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.etAdminEmail:
                // Reads the address from sessionPrefs again rather than from the field, so the tap
                // uses the stored value.
                sendEmail(sessionPrefs.getAdminEmail());
                break;
            case R.id.etAdminPhoneNo:
                dialPhone(sessionPrefs.getAdminPhone());
                break;

        }
    }

    private void sendEmail(String adminEmail) {

        if (!TextUtils.isEmpty(adminEmail)){
            String uriText = "mailto:" + adminEmail;
            Uri uri = Uri.parse(uriText);

            // ACTION_SENDTO with a mailto URI offers only email apps, already addressed to the
            // admin.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(uri);
            try {
                startActivity(sendIntent);
            } catch (ActivityNotFoundException anfe) {

                // Shown when the device has no app that handles mailto.
                DialogUtils.showToast(getString(R.string.text_no_email_app),this);
            }

        }

    }

    private void dialPhone(String adminPhone) {

        if (!TextUtils.isEmpty(adminPhone)) {
            // ACTION_DIAL only opens the dialer with the number filled in, so the user still
            // places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + adminPhone));
            startActivity(intent);
        }
    }

    /**
     * Fills both fields once in onCreate from the values stored in sessionPrefs.
     */
    private void loadContactInfo() {
        etAdminEmail.setText(sessionPrefs.getAdminEmail());
        etAdminPhone.setText(sessionPrefs.getAdminPhone());
    }

    @Override
    public void goBack() {
        onBackPressed();

    }

    @Override
    public void onForegroundChanged(boolean state) {
        if (state)
            onAppForeground();
        else
            onAppBackground();
    }

    @Override
    public void onConnectivityChanged(boolean state) {
        if (state)
            hideInternetDialog();
        else
            showInternetDialog();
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
    protected boolean validate() {
        return false;
    }
}
