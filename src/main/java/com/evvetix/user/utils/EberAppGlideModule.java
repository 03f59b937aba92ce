package com.evvetix.user.utils;

/**
 * Glide module of the app.
 */
public class EberAppGlideModule extends com.bumptech.glide.d.a_2 {
}
