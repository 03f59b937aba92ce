/*
 * Single-method callback that hands listeners the new foreground state as one boolean flag.
 */
package com.evvetix.user.interfaces;

/**
 * Receives the app's foreground state that BaseActivity watches once the listener is registered.
 */
public interface ForegroundListener {
    void onForegroundChanged(boolean isForeground);
}
