// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper), which no registry
// serves. Only its Guidelines option is used; the stand-in's crop activity draws no guidelines.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
