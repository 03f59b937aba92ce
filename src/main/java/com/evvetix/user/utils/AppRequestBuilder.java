package com.evvetix.user.utils;

import android.content.Context;
import android.net.Uri;

/**
 * Same pattern as AppRequestOptions: overrides forward to named methods that call super. Replacing
 * super with this would recurse.
 */
public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.k<TranscodeType> implements Cloneable  {

    /**
     * Package-private, so builders are created only within this package, such as by
     * AppRequestManager.as.
     */
    AppRequestBuilder(com.bumptech.glide.e_2 glide, com.bumptech.glide.l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public com.bumptech.glide.k a(Uri uri) {
        return load(uri);
    }

    @Override
    public com.bumptech.glide.k a(com.bumptech.glide.f.f_2 listener) {
        return listener(listener);
    }

    @Override
    public com.bumptech.glide.k a(com.bumptech.glide.f.g options) {
        return apply(options);
    }

    @Override
    public com.bumptech.glide.k a(Integer resourceId) {
        return load(resourceId);
    }

    @Override
    public com.bumptech.glide.k a(Object model) {
        return load(model);
    }

    @Override
    public com.bumptech.glide.k a(String string) {
        return load(string);
    }

    @Override
    public com.bumptech.glide.k b() {
        return copy();
    }

    @Override
    public com.bumptech.glide.k b(com.bumptech.glide.f.f_2 listener) {
        return transition(listener);
    }

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.b.i strategy) {
        // If a() already returns an AppRequestOptions, it is changed directly. Otherwise a fresh
        // AppRequestOptions is built by applying b. The result is stored in b and this builder is
        // returned, so these setters change the builder in place rather than returning a new one.
        b = (a() instanceof AppRequestOptions ? (AppRequestOptions) a() : new AppRequestOptions().apply(b)).diskCacheStrategy(strategy);
        return this;
    }

    public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
        b = (a() instanceof AppRequestOptions ? (AppRequestOptions) a() : new AppRequestOptions().apply(b)).placeholder(resourceId);
        return this;
    }

    public AppRequestBuilder<TranscodeType> error(int resourceId) {
        b = (a() instanceof AppRequestOptions ? (AppRequestOptions) a() : new AppRequestOptions().apply(b)).error(resourceId);
        return this;
    }

    public AppRequestBuilder<TranscodeType> overrideSize(int addr, int type) {
        b = (a() instanceof AppRequestOptions ? (AppRequestOptions) a() : new AppRequestOptions().apply(b)).overrideSize(addr, type);
        return this;
    }

    public AppRequestBuilder<TranscodeType> load(Uri enabled) {
        // The cast throws ClassCastException unless the base returns an AppRequestBuilder.
        return (AppRequestBuilder<TranscodeType>) super.a(enabled);
    }

    public AppRequestBuilder<TranscodeType> apply(com.bumptech.glide.f.g apply) {
        return (AppRequestBuilder<TranscodeType>) super.a(apply);
    }

    public AppRequestBuilder<TranscodeType> load(Integer mLikes) {
        return (AppRequestBuilder<TranscodeType>) super.a(mLikes);
    }

    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.a(model);
    }

    public AppRequestBuilder<TranscodeType> load(String mLikes) {
        return (AppRequestBuilder<TranscodeType>) super.a(mLikes);
    }

    public AppRequestBuilder<TranscodeType> listener(com.bumptech.glide.f.f_2<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>) super.a(listener);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public AppRequestBuilder<TranscodeType> dontTransition() {
        b = (a() instanceof AppRequestOptions ? (AppRequestOptions) a() : new AppRequestOptions().apply(b)).disallowHardwareConfig();
        return this;
    }

    public AppRequestBuilder<TranscodeType> transition(com.bumptech.glide.f.f_2<TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.b(transitionOptions);
    }

    public AppRequestBuilder<TranscodeType> copy() {
        return (AppRequestBuilder<TranscodeType>) super.b();
    }
}
