/*
 * Builds a title-less, full-width dialog whose card and cash rows report the fixed codes 0 and 1
 * to onPaymentSelected. The cancel button only dismisses, with no callback, and setCounts may be
 * called after construction to hide rows.
 */
package com.evvetix.user.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.evvetix.user.R;

/**
 * Lets the user pick card (type 0) or cash (type 1). The subclass gets the chosen type and
 * dismisses the dialog; back or an outside tap just closes it.
 */
public abstract class PaymentSelectDialog extends Dialog {
    /**
     * Kept as fields so setCounts can change their visibility after construction.
     */
    private LinearLayout cardOption, cashOption;

    public PaymentSelectDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_payment_select);
        cardOption = findViewById(R.id.llPaymentCard);
        cashOption = findViewById(R.id.llPaymentCash);
        cardOption.setOnClickListener(v -> onPaymentSelected(0));
        cashOption.setOnClickListener(v -> onPaymentSelected(1));
        findViewById(R.id.btnPaymentCancel).setOnClickListener(v -> dismiss());

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Hides each option the user cannot pay with: card when there is no card, cash when cash is
     * not allowed.
     */
    public void setCounts(int cardCount, int cashCount) {
        // A count of zero or below hides the row: setCounts(0, 3) leaves only cash, and
        // setCounts(0, 0) leaves neither option.
        cardOption.setVisibility(cardCount > 0 ? View.VISIBLE : View.GONE);
        cashOption.setVisibility(cashCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * @param type 0 card, 1 cash
     */
    public abstract void onPaymentSelected(int type);
}
