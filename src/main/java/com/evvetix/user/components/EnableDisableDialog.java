/*
 * Shows a message dialog with no title bar, full width, with an enable and a disable button
 * labelled by the caller, and sends each press to an abstract callback. The constructor takes the
 * negative label before the positive one. The back key cannot cancel the dialog, and the click
 * handler does not dismiss it.
 */
package com.evvetix.user.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evvetix.user.R;

public abstract class EnableDisableDialog extends Dialog implements View.OnClickListener {
    private MyFontButton enableButton, disableButton;

    public EnableDisableDialog(Context context, String message, String negativeButtonText, String positiveButtonText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_enable);


        MyFontTextView messageView = findViewById(R.id.tvDialogMessageEnable);
        disableButton = findViewById(R.id.btnDisable);
        disableButton.setText(negativeButtonText);
        enableButton = findViewById(R.id.btnEnable);
        enableButton.setText(positiveButtonText);
        messageView.setText(message);
        disableButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    /**
     * Removes both buttons from the layout and leaves only the message; because the dialog is not
     * cancelable, it can then be closed only from code.
     */
    public void hideButtons() {
        disableButton.setVisibility(View.GONE);
        enableButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Presses are matched by view id; any other id falls through without a callback.
        switch (v.getId()) {
            case R.id.btnDisable:
                onDisableClicked();
                break;
            case R.id.btnEnable:
                onEnableClicked();
                break;
        }
    }

    public abstract void onEnableClicked();

    public abstract void onDisableClicked();
}
