/*
 * Builds a title-less, full-width dialog with a transparent window background and wires its one
 * button to onCancelTripClick; tapping it does not close the dialog by itself.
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
 * The "searching for a driver" dialog shown while a trip request waits for a driver. It cannot be
 * cancelled; its only button asks the subclass to cancel the trip, and the subclass (or whoever
 * gets the cancel result) dismisses it.
 */
public abstract class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        MyFontButton cancelTripButton = findViewById(R.id.btnCancelTrip);
        cancelTripButton.setOnClickListener(v -> onCancelTripClick());

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Applied last; it covers both the back key and taps outside the window.
        setCancelable(false);
    }

    public abstract void onCancelTripClick();
}
