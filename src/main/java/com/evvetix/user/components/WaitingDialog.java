/*
 * Builds a full-width, borderless dialog that shows a message and cannot be closed with the back
 * key or an outside tap. Its only way out is the OK button, which calls onDismissRequested, so
 * every subclass decides when and how the dialog closes. The message can be replaced at any time
 * through setMessage.
 */
package com.evvetix.user.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.evvetix.user.R;

/**
 * Shows a trip status message (driver started, arrived, trip started). It cannot be cancelled:
 * its OK button asks the subclass to close it.
 */
public abstract class WaitingDialog extends Dialog {
    private MyFontTextView messageView;

    public WaitingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_waiting);
        messageView = findViewById(R.id.tvWaitingMessage);
        messageView.setText(message);
        MyFontButton okButton = findViewById(R.id.btnWaitingOk);
        // The OK button never dismisses the dialog itself. A subclass that does not call dismiss
        // leaves it open.
        okButton.setOnClickListener(v -> onDismissRequested());

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This blocks the back key and outside taps, so onDismissRequested stays the only exit.
        setCancelable(false);
    }

    /**
     * Replaces the message, also while the dialog is showing.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public abstract void onDismissRequested();
}
