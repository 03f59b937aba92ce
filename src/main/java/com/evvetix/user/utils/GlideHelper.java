/*
 * Returns Glide's request manager for a context or activity cast to AppRequestManager; the cast
 * throws ClassCastException unless Glide was set up to create AppRequestManager.
 */
package com.evvetix.user.utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Helper class for loading all the images.
 */
public final class GlideHelper {

    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager with(FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }
}
