/*
 * Glide RequestManager subclass that gives out AppRequestBuilder instances and keeps its default
 * options as AppRequestOptions. The superclass creates its builders through as(), which is
 * overridden here, so load, asBitmap, asGif and asDrawable can cast the superclass results. The
 * letter-named methods forward to these typed methods.
 */
package com.evvetix.user.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public RequestBuilder a(Uri uri) {
        return load(uri);
    }

    public RequestBuilder a(Class resourceClass) {
        return as(resourceClass);
    }

    public RequestBuilder a(String string) {
        return load(string);
    }

    /**
     * Wraps plain options by applying them onto a new AppRequestOptions, so the options builders
     * take from this manager already have the app type; an AppRequestOptions is passed through as
     * is.
     */
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        super.setRequestOptions(requestOptions instanceof AppRequestOptions
                ? requestOptions
                : new AppRequestOptions().apply(requestOptions));
    }

    /**
     * The superclass load goes through asDrawable and so through the as() override, which makes
     * the cast hold.
     */
    public AppRequestBuilder<Drawable> load(Uri uri) {
        return (AppRequestBuilder<Drawable>) super.load(uri);
    }

    public AppRequestBuilder<Drawable> load(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    /**
     * Constructs the builder directly from glide and context, so it always yields an AppRequestBuilder.
     */
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }

    /**
     * Letter aliases: f, g and h forward to asBitmap, asGif and asDrawable.
     */
    public RequestBuilder f() {
        return asBitmap();
    }

    public RequestBuilder g() {
        return asGif();
    }

    public RequestBuilder h() {
        return asDrawable();
    }

    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    public AppRequestBuilder<GifDrawable> asGif() {
        return (AppRequestBuilder<GifDrawable>) super.asGif();
    }

    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }
}
