package com.evvetix.user.utils;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide module of the app.
 */
public class EberAppGlideModule extends AppGlideModule {
}
