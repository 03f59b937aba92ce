/*
 * Routes BaseActivity's connectivity, foreground and approval callbacks straight to its dialog and
 * state helpers, and registers the screen as listener each time it is resumed.
 */
package com.evvetix.user;

/**
 * Base of the screens whose network, foreground and account hooks just call BaseActivity's
 * helpers; the watches run while the screen is resumed.
 */
public abstract class ScreenActivity extends BaseActivity {

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        if (isForeground) {
            onAppForeground();
        } else {
            onAppBackground();
        }
    }

    @Override
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the listeners are set again whenever the
        // screen comes back to the front.
        setConnectivityListener(this);
        setForegroundListener(this);
    }
}
