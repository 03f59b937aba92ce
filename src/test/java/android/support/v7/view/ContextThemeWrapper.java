/*
 * Test-only subclass placed on the old support-library package path purely so the JVM can verify
 * Glide's classes. It adds no behaviour to the platform ContextThemeWrapper.
 */
package android.support.v7.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * JVM-only shim for Glide 4.8.0 (built on the support library): the JVM verifier of
 * DrawableDecoderCompat must load this class, while ART only soft-fails on it. With it present,
 * Glide's later call to the missing support AppCompatResources raises the NoClassDefFoundError
 * Glide catches, and it falls back to ResourcesCompat, as on a device without appcompat-v7.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, theme);
    }
}
