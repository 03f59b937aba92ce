package com.evvetix.user.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class AppRequestManager extends com.bumptech.glide.l {

    public AppRequestManager(com.bumptech.glide.e_2 glide, com.bumptech.glide.c.h lifecycle, com.bumptech.glide.c.m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public com.bumptech.glide.k a(Uri uri) {
        return load(uri);
    }

    @Override
    public com.bumptech.glide.k a(Class resourceClass) {
        return as(resourceClass);
    }

    @Override
    public com.bumptech.glide.k a(String string) {
        return load(string);
    }

    /**
     * Options that are not already AppRequestOptions are copied into a new one via apply, so super
     * always receives the app's subclass.
     */
    @Override
    protected void a(com.bumptech.glide.f.g requestOptions) {
        super.a(requestOptions instanceof AppRequestOptions
                ? requestOptions
                : new AppRequestOptions().apply(requestOptions));
    }

    public AppRequestBuilder<Drawable> load(Uri enabled) {
        return (AppRequestBuilder<Drawable>) super.a(enabled);
    }

    public AppRequestBuilder<Drawable> load(String mLikes) {
        return (AppRequestBuilder<Drawable>) super.a(mLikes);
    }

    /**
     * Constructs the builder directly from a and b, so it always yields an AppRequestBuilder.
     */
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<ResourceType>(a, this, resourceClass, b);
    }

    @Override
    public com.bumptech.glide.k f() {
        return asBitmap();
    }

    @Override
    public com.bumptech.glide.k g() {
        return asGif();
    }

    @Override
    public com.bumptech.glide.k h() {
        return asDrawable();
    }

    public AppRequestBuilder<Bitmap> asBitmap() {
        // These casts hold only while the base returns AppRequestBuilder instances; otherwise they
        // throw ClassCastException.
        return (AppRequestBuilder<Bitmap>) super.f();
    }

    public AppRequestBuilder<com.bumptech.glide.load.d.e.c_2> asGif() {
        return (AppRequestBuilder<com.bumptech.glide.load.d.e.c_2>) super.g();
    }

    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.h();
    }
}
