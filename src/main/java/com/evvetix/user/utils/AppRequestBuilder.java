/*
 * Subclasses Glide's RequestBuilder so each chained call returns AppRequestBuilder and keeps the
 * app's typed methods in reach. Loading, listener and copy methods call the superclass and cast
 * its result back. The option setters instead replace requestOptions with an AppRequestOptions and
 * return this same builder. The letter-named methods forward to the typed ones, so both names take
 * one path. AppRequestManager.as creates these builders, and each cast holds as long as the
 * superclass returns this builder or a clone of it.
 */
package com.evvetix.user.utils;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable  {

    /**
     * Package-private, so only classes in this package, such as AppRequestManager.as, can create
     * one.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public RequestBuilder a(Uri uri) {
        return load(uri);
    }

    public RequestBuilder a(RequestListener listener) {
        return listener(listener);
    }

    public RequestBuilder a(RequestOptions options) {
        return apply(options);
    }

    public RequestBuilder a(Integer resourceId) {
        return load(resourceId);
    }

    public RequestBuilder a(Object model) {
        return load(model);
    }

    public RequestBuilder a(String string) {
        return load(string);
    }

    public RequestBuilder b() {
        return copy();
    }

    /**
     * Forwards to addRequestListener, which calls super.addListener; calling addListener here
     * instead would re-enter this override and recurse without end.
     */
    @Override
    public AppRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        return addRequestListener(listener);
    }

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // If getMutableOptions() already returns an AppRequestOptions, it is changed directly. Otherwise a fresh
        // AppRequestOptions is built by applying requestOptions. The result is stored in requestOptions and this builder is
        // returned, so these setters change the builder in place rather than returning a new one.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions ? (AppRequestOptions) getMutableOptions() : new AppRequestOptions().apply(requestOptions)).diskCacheStrategy(strategy);
        return this;
    }

    /**
     * Mutates this builder rather than returning a changed copy, so code that needs the earlier
     * settings kept must call copy() first.
     */
    public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions ? (AppRequestOptions) getMutableOptions() : new AppRequestOptions().apply(requestOptions)).placeholder(resourceId);
        return this;
    }

    public AppRequestBuilder<TranscodeType> error(int resourceId) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions ? (AppRequestOptions) getMutableOptions() : new AppRequestOptions().apply(requestOptions)).error(resourceId);
        return this;
    }

    /**
     * Fixes the decoded size in pixels, e.g. overrideSize(120, 120) asks for a 120 by 120 result
     * whatever the size of the target view.
     */
    public AppRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions ? (AppRequestOptions) getMutableOptions() : new AppRequestOptions().apply(requestOptions)).overrideSize(width, height);
        return this;
    }

    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        return overrideSize(width, height);
    }

    public AppRequestBuilder<TranscodeType> dontAnimate() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions ? (AppRequestOptions) getMutableOptions() : new AppRequestOptions().apply(requestOptions)).dontAnimate();
        return this;
    }

    /**
     * Crops to a circle through AppRequestOptions.circleCrop, which forwards to withCircleCrop and
     * from there to the superclass.
     */
    public AppRequestBuilder<TranscodeType> circleCrop() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions ? (AppRequestOptions) getMutableOptions() : new AppRequestOptions().apply(requestOptions)).circleCrop();
        return this;
    }

    /**
     * The cast holds because the superclass load stores the model and returns this same builder.
     */
    public AppRequestBuilder<TranscodeType> load(Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.load(uri);
    }

    public AppRequestBuilder<TranscodeType> apply(RequestOptions options) {
        return (AppRequestBuilder<TranscodeType>) super.apply(options);
    }

    public AppRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    public AppRequestBuilder<TranscodeType> load(String string) {
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }

    public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>) super.listener(listener);
    }

    /**
     * clone forwards to copy, which calls super.clone directly; a call to clone() there would
     * re-enter this override.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return copy();
    }

    /**
     * Sets a transition that does nothing, replacing any transition chosen earlier on this
     * builder, so the image appears at once.
     */
    public AppRequestBuilder<TranscodeType> dontTransition() {
        return (AppRequestBuilder<TranscodeType>) super.transition(GenericTransitionOptions.withNoTransition());
    }

    public AppRequestBuilder<TranscodeType> addRequestListener(RequestListener<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>) super.addListener(listener);
    }

    /**
     * Relies on the superclass clone keeping the runtime class, so the copy is still an
     * AppRequestBuilder.
     */
    public AppRequestBuilder<TranscodeType> copy() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }
}
