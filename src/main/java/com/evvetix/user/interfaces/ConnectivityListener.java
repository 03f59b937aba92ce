/*
 * Single-method callback that hands listeners the new connectivity state as one boolean.
 */
package com.evvetix.user.interfaces;

/**
 * Receives the network state that BaseActivity watches once the listener is registered.
 */
public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
}
