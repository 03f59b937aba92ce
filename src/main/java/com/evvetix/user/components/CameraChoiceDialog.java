/*
 * Builds a title-less dialog from its own layout and routes the camera and gallery buttons to the
 * two abstract hooks. It then widens the window to the full screen width and gives it a
 * see-through background.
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
 * Asks where a picture comes from: the camera or the gallery. The subclass handles each choice,
 * including dismissing the dialog. Back or an outside tap just closes it.
 */
public abstract class CameraChoiceDialog extends Dialog {

    public CameraChoiceDialog(Context context) {
        super(context);
        // Has to precede setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_camera_choice);
        MyFontButton cameraButton = findViewById(R.id.btnCamera);
        MyFontButton galleryButton = findViewById(R.id.btnGallery);
        cameraButton.setOnClickListener(v -> onCameraClicked());
        galleryButton.setOnClickListener(v -> onGalleryClicked());

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        // Only the layout's own background is drawn, not the dialog window's default one.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public abstract void onCameraClicked();

    public abstract void onGalleryClicked();
}
