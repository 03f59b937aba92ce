/*
 * Final Glide RequestOptions subtype that AppRequestManager and AppRequestBuilder hold as their
 * options, so each option call returns the app type. The public methods come in three kinds: final
 * wrappers that call super and cast the result, overrides of superclass names that forward to a
 * wrapper, and letter-named methods that forward to either. The casts hold because the superclass
 * returns this object or a clone of it, and cloning ends in copy, which keeps the runtime class.
 */
package com.evvetix.user.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each letter bridge and renamed override forwards to a named wrapper, and each wrapper calls super, never
 * this. Calling the unqualified method would bounce back into the override and recurse until
 * StackOverflowError.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    /**
     * The one place that calls super.clone; clone and a() both forward here, so any clone reached
     * through them is an AppRequestOptions.
     */
    public final AppRequestOptions copy() {
        return (AppRequestOptions) super.clone();
    }

    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.dontAnimate();
    }

    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.dontTransform();
    }

    public final AppRequestOptions withCenterCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    public final AppRequestOptions disallowHardwareConfig() {
        return (AppRequestOptions) super.disallowHardwareConfig();
    }

    public final AppRequestOptions withFitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    public final AppRequestOptions withCircleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    /**
     * Routing a() through copy() means its callers still get an
     * AppRequestOptions back.
     */
    public RequestOptions a() {
        return copy();
    }

    /**
     * Scales the load size, e.g. 0.5f loads a 200 by 200 target at 100 by 100; Glide rejects
     * values outside 0 to 1.
     */
    @Override
    public RequestOptions sizeMultiplier(float multiplier) {
        return withSizeMultiplier(multiplier);
    }

    public RequestOptions a(int resourceId) {
        return placeholder(resourceId);
    }

    /**
     * Both names end in super.override, e.g. override(300, 200) fixes the decoded size at 300 by
     * 200 pixels.
     */
    @Override
    public RequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    public RequestOptions a(RequestOptions options) {
        return apply(options);
    }

    public RequestOptions a(Priority option) {
        return priority(option);
    }

    public RequestOptions a(DownsampleStrategy downsampled) {
        return downsample(downsampled);
    }

    public RequestOptions a(Option optionDef, Object option) {
        return set(optionDef, option);
    }

    /**
     * Raw type: resolves to the final transform wrapper, which treats the argument as a Bitmap
     * transformation.
     */
    public RequestOptions a(Transformation transformation) {
        return transform(transformation);
    }

    @Override
    public RequestOptions useUnlimitedSourceGeneratorsPool(boolean value) {
        return withUnlimitedSourceGeneratorsPool(value);
    }

    public RequestOptions b(int resourceId) {
        return error(resourceId);
    }

    public RequestOptions b(DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions format(DecodeFormat format) {
        return withFormat(format);
    }

    @Override
    public RequestOptions decode(Class resourceClass) {
        return decodeType(resourceClass);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean value) {
        return skipCache(value);
    }

    public final AppRequestOptions withSizeMultiplier(float multiplier) {
        return (AppRequestOptions) super.sizeMultiplier(multiplier);
    }

    public final AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    /**
     * Keeps the superclass name, so a call through a RequestOptions reference also lands here; it
     * calls super, so no loop forms. AppRequestManager and AppRequestBuilder use it to copy plain
     * options into a fresh AppRequestOptions.
     */
    public final AppRequestOptions apply(RequestOptions options) {
        return (AppRequestOptions) super.apply(options);
    }

    public final AppRequestOptions priority(Priority option) {
        return (AppRequestOptions) super.priority(option);
    }

    public final AppRequestOptions downsample(DownsampleStrategy downsampled) {
        return (AppRequestOptions) super.downsample(downsampled);
    }

    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    /**
     * The type parameter ties the value to its Option; a(Option, Object) reaches this wrapper
     * through raw types.
     */
    public final <T> AppRequestOptions set(Option<T> optionDef, T option) {
        return (AppRequestOptions) super.set(optionDef, option);
    }

    /**
     * Named decodeType because decode is overridden above to forward here; the class is the
     * resource type the load should decode to.
     */
    public final AppRequestOptions decodeType(Class<?> decodedResourceClass) {
        return (AppRequestOptions) super.decode(decodedResourceClass);
    }

    public final AppRequestOptions withUnlimitedSourceGeneratorsPool(boolean useUnlimitedSourceGeneratorsPool) {
        return (AppRequestOptions) super.useUnlimitedSourceGeneratorsPool(useUnlimitedSourceGeneratorsPool);
    }

    public final AppRequestOptions withFormat(DecodeFormat format) {
        return (AppRequestOptions) super.format(format);
    }

    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    public final AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    /**
     * Narrows the return type to AppRequestOptions and defers to copy, where the single
     * super.clone call lives.
     */
    @Override
    public AppRequestOptions clone() {
        return copy();
    }

    /**
     * d, e and g forward to dontAnimate, dontTransform and disallowHardwareConfig.
     */
    public RequestOptions d() {
        return dontAnimate();
    }

    public final AppRequestOptions skipCache(boolean skip) {
        return (AppRequestOptions) super.skipMemoryCache(skip);
    }

    public final AppRequestOptions error(int resourceId) {
        return (AppRequestOptions) super.error(resourceId);
    }

    public RequestOptions e() {
        return dontTransform();
    }

    /**
     * centerCrop, fitCenter and circleCrop forward to the with-prefixed wrappers, which call super
     * under the original names.
     */
    @Override
    public RequestOptions centerCrop() {
        return withCenterCrop();
    }

    public RequestOptions g() {
        return disallowHardwareConfig();
    }

    @Override
    public RequestOptions fitCenter() {
        return withFitCenter();
    }

    @Override
    public RequestOptions circleCrop() {
        return withCircleCrop();
    }
}
