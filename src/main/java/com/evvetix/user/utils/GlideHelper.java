package com.evvetix.user.utils;

import android.content.Context;

/**
 * Helper class for loading all the images.
 */
public final class GlideHelper {

    /**
     * The cast throws ClassCastException unless Glide returns an AppRequestManager.
     */
    public static AppRequestManager with(Context context) {
        return (AppRequestManager) com.bumptech.glide.e_2.b(context);
    }

    public static AppRequestManager with(androidx.fragment.app.e_2 fragment) {
        return (AppRequestManager) com.bumptech.glide.e_2.a(fragment);
    }
}
