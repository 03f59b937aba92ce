/*
 * Connects Glide to the app's own configuration. Every option, component registration and
 * manifest-parsing choice is passed straight to one EberAppGlideModule created with this object.
 * No other module class is excluded. Each request manager Glide builds comes from the factory
 * returned here, so it is an AppRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.evvetix.user.utils.AppRequestManager;
import com.evvetix.user.utils.EberAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of the class Glide's annotation processor would generate (no processor
 * is used). Glide 4.8.0 looks this class up by name; it delegates to the app's module and makes
 * Glide.with(...) return AppRequestManager, which GlideHelper relies on.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * The one module instance all three delegating hooks forward to, so any state it keeps is
     * shared between them.
     */
    private final EberAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new EberAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means Glide skips none of the other modules it finds.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // A new factory is returned on each call. It hands the Glide instance, lifecycle, tree
        // node and context it receives unchanged to the AppRequestManager constructor.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
