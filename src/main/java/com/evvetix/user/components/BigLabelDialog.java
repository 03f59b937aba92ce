/*
 * Shows a full-width confirmation dialog with no title bar, a title, a message and two buttons
 * labelled by the caller, and passes each button press to an abstract callback that a subclass
 * implements. The constructor builds the whole view, so setMessage can replace the message at any
 * time after construction. The back key cannot cancel the dialog, and the click handler does not
 * dismiss it, so closing it is left to the callbacks.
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

public abstract class BigLabelDialog extends Dialog implements View.OnClickListener {
    private MyFontTextView messageView;

    public BigLabelDialog(Context context, String title, String message, String positiveButtonText, String negativeButtonText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_big_label);
        MyTitleFontTextView titleView = findViewById(R.id.tvDialogLabel);

        messageView = findViewById(R.id.tvDialogMessage);
        MyFontButton yesButton = findViewById(R.id.btnYes);
        yesButton.setText(positiveButtonText);
        MyFontButton noButton = findViewById(R.id.btnNo);
        noButton.setText(negativeButtonText);
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        titleView.setText(title);
        messageView.setText(message);

        // The width is widened after setContentView so the dialog spans the screen; the
        // transparent window background leaves only the layout's own drawing visible.
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNo:
                onNoClicked();
                break;
            case R.id.btnYes:
                onYesClicked();
                break;
        }
    }

    public abstract void onNoClicked();

    public abstract void onYesClicked();
}
