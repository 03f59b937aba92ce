/*
 * Builds a title-less, full-width dialog with two code fields and hides whichever field its flag
 * turns off. It wires Submit and Cancel to the two abstract hooks; neither button closes the
 * dialog by itself.
 */
package com.evvetix.user.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.evvetix.user.R;

/**
 * Asks for the codes sent to the user: one sent by email and one sent by SMS, each field shown
 * only when its flag is set. Submit hands both fields to the subclass, which checks them and
 * dismisses the dialog; it cannot be cancelled otherwise.
 */
public abstract class OtpEntryDialog extends Dialog {

    public OtpEntryDialog(Context context, boolean showEmailOtp, boolean showSmsOtp) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_otp_entry);
        final MyFontEdittextView emailOtpInput = findViewById(R.id.etEmailOtp);
        final MyFontEdittextView smsOtpInput = findViewById(R.id.etSmsOtp);
        // GONE rather than INVISIBLE, so a hidden field takes no room in the layout; with both
        // flags off only the buttons remain.
        emailOtpInput.setVisibility(showEmailOtp ? View.VISIBLE : View.GONE);
        smsOtpInput.setVisibility(showSmsOtp ? View.VISIBLE : View.GONE);
        MyFontButton submitButton = findViewById(R.id.btnOtpSubmit);
        MyFontButton cancelButton = findViewById(R.id.btnOtpCancel);
        // Both fields are passed, even a hidden one, as the views themselves, so the subclass
        // reads their current text at the moment of the tap.
        submitButton.setOnClickListener(v -> onSubmitClicked(emailOtpInput, smsOtpInput));
        cancelButton.setOnClickListener(v -> onCancelClicked());

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    /**
     * @param emailOtp the email code field
     * @param smsOtp   the SMS code field
     */
    public abstract void onSubmitClicked(EditText emailOtp, EditText smsOtp);

    public abstract void onCancelClicked();
}
