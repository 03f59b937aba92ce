/*
 * Fills a title-less dialog's title, hint and two button labels from the constructor arguments and
 * routes Yes, No and the close icon to three abstract hooks. The window is widened to full width
 * with a transparent background, and the caller decides whether back or an outside tap closes it.
 * The input field is kept so setInputType can change it after construction.
 */
package com.evvetix.user.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvetix.user.R;

/**
 * A titled dialog with one input (a password unless setInputType says otherwise) and Yes/No
 * buttons; the close icon calls onCancelClicked. The subclass handles each button, including
 * dismissing the dialog.
 */
public abstract class PasswordVerifyDialog extends Dialog {
    /**
     * The only view held, as setInputType runs after the constructor and the Yes handler passes
     * this same view.
     */
    private MyFontEdittextView inputView;

    /**
     * @param cancelable whether back or an outside tap may close the dialog
     */
    public PasswordVerifyDialog(Context context, String title, String yesText, String noText,
                                String hint, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_password_verify);
        MyTitleFontTextView titleView = findViewById(R.id.tvPasswordTitle);
        titleView.setText(title);
        inputView = findViewById(R.id.etPasswordInput);
        inputView.setHint(hint);
        MyFontButton yesButton = findViewById(R.id.btnPasswordYes);
        MyFontButton noButton = findViewById(R.id.btnPasswordNo);
        yesButton.setText(yesText);
        noButton.setText(noText);
        ImageView closeView = findViewById(R.id.ivPasswordClose);
        // Hands over the field itself, so the subclass reads the text at the moment of the tap.
        yesButton.setOnClickListener(v -> onYesClicked(inputView));
        noButton.setOnClickListener(v -> onNoClicked());
        closeView.setOnClickListener(v -> onCancelClicked());

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(cancelable);
    }

    /**
     * Sets the input type of the field. A value with flags only (no class) is taken as text with
     * those flags, e.g. TYPE_TEXT_FLAG_CAP_CHARACTERS for upper-case text.
     */
    public void setInputType(int inputType) {
        // TYPE_MASK_CLASS picks out the class bits; a value that already has a class, such as
        // TYPE_CLASS_NUMBER, is used unchanged.
        if ((inputType & InputType.TYPE_MASK_CLASS) == 0) {
            inputType |= InputType.TYPE_CLASS_TEXT;
        }
        inputView.setInputType(inputType);
    }

    public abstract void onYesClicked(EditText input);

    public abstract void onNoClicked();

    public abstract void onCancelClicked();
}
