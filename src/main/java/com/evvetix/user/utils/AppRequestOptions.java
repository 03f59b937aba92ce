package com.evvetix.user.utils;

import android.graphics.Bitmap;

/**
 * Every single-letter override forwards to a named wrapper, and each wrapper calls super, never
 * this. Calling the unqualified method would bounce back into the override and recurse until
 * StackOverflowError.
 */
public final class AppRequestOptions extends com.bumptech.glide.f.g implements Cloneable {

    public final AppRequestOptions copy() {
        // The cast throws ClassCastException unless the base method returns an AppRequestOptions,
        // and every wrapper here depends on the same.
        return (AppRequestOptions) super.a();
    }

    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.d();
    }

    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.e();
    }

    public final AppRequestOptions onlyRetrieveFromCache() {
        return (AppRequestOptions) super.f();
    }

    public final AppRequestOptions disallowHardwareConfig() {
        return (AppRequestOptions) super.g();
    }

    public final AppRequestOptions skipMemoryCache() {
        return (AppRequestOptions) super.h();
    }

    public final AppRequestOptions useAnimationPool() {
        return (AppRequestOptions) super.i();
    }

    /**
     * Routing a() through copy() means callers holding the base type still get an
     * AppRequestOptions back.
     */
    @Override
    public com.bumptech.glide.f.g a() {
        return copy();
    }

    @Override
    public com.bumptech.glide.f.g a(float multiplier) {
        return thumbnail(multiplier);
    }

    @Override
    public com.bumptech.glide.f.g a(int resourceId) {
        return placeholder(resourceId);
    }

    @Override
    public com.bumptech.glide.f.g a(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public com.bumptech.glide.f.g a(com.bumptech.glide.f.g options) {
        return apply(options);
    }

    @Override
    public com.bumptech.glide.f.g a(com.bumptech.glide.i option) {
        return priority(option);
    }

    @Override
    public com.bumptech.glide.f.g a(com.bumptech.glide.load.d.a.j downsampled) {
        return downsample(downsampled);
    }

    @Override
    public com.bumptech.glide.f.g a(com.bumptech.glide.load.h optionDef, Object option) {
        return set(optionDef, option);
    }

    @Override
    public com.bumptech.glide.f.g a(com.bumptech.glide.load.l transformation) {
        // The raw transformation reaches the Bitmap-typed wrapper through an unchecked conversion,
        // so its type argument is not checked here.
        return transform(transformation);
    }

    @Override
    public com.bumptech.glide.f.g a(boolean value) {
        return useCache(value);
    }

    @Override
    public com.bumptech.glide.f.g b(int resourceId) {
        return error(resourceId);
    }

    @Override
    public com.bumptech.glide.f.g b(com.bumptech.glide.load.b.i strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.f.g b(com.bumptech.glide.load.g format) {
        return encodeFormat(format);
    }

    @Override
    public com.bumptech.glide.f.g b(Class resourceClass) {
        return decodeType(resourceClass);
    }

    @Override
    public com.bumptech.glide.f.g b(boolean value) {
        return skipCache(value);
    }

    public final AppRequestOptions thumbnail(float mLikes) {
        return (AppRequestOptions) super.a(mLikes);
    }

    public final AppRequestOptions overrideSize(int addr, int type) {
        return (AppRequestOptions) super.a(addr, type);
    }

    public final AppRequestOptions apply(com.bumptech.glide.f.g apply) {
        return (AppRequestOptions) super.a(apply);
    }

    public final AppRequestOptions priority(com.bumptech.glide.i option) {
        return (AppRequestOptions) super.a(option);
    }

    public final AppRequestOptions downsample(com.bumptech.glide.load.d.a.j downsampled) {
        return (AppRequestOptions) super.a(downsampled);
    }

    public final AppRequestOptions transform(com.bumptech.glide.load.l<Bitmap> transformation) {
        return (AppRequestOptions) super.a(transformation);
    }

    public final <T> AppRequestOptions set(com.bumptech.glide.load.h<T> optionDef, T option) {
        return (AppRequestOptions) super.a(optionDef, option);
    }

    public final AppRequestOptions decodeType(Class<?> decodedResourceClass) {
        return (AppRequestOptions) super.b(decodedResourceClass);
    }

    public final AppRequestOptions useCache(boolean useUnlimitedSourceGeneratorsPool) {
        return (AppRequestOptions) super.a(useUnlimitedSourceGeneratorsPool);
    }

    public final AppRequestOptions encodeFormat(com.bumptech.glide.load.g format) {
        return (AppRequestOptions) super.b(format);
    }

    public final AppRequestOptions diskCacheStrategy(com.bumptech.glide.load.b.i diskCacheStrategy) {
        return (AppRequestOptions) super.b(diskCacheStrategy);
    }

    public final AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions) super.a(resourceId);
    }

    /**
     * Delegates to copy() instead of Object.clone(), so the base class makes the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public com.bumptech.glide.f.g d() {
        return dontAnimate();
    }

    public final AppRequestOptions skipCache(boolean b) {
        return (AppRequestOptions) super.b(b);
    }

    public final AppRequestOptions error(int resourceId) {
        return (AppRequestOptions) super.b(resourceId);
    }

    @Override
    public com.bumptech.glide.f.g e() {
        return dontTransform();
    }

    @Override
    public com.bumptech.glide.f.g f() {
        return onlyRetrieveFromCache();
    }

    @Override
    public com.bumptech.glide.f.g g() {
        return disallowHardwareConfig();
    }

    @Override
    public com.bumptech.glide.f.g h() {
        return skipMemoryCache();
    }

    @Override
    public com.bumptech.glide.f.g i() {
        return useAnimationPool();
    }
}
