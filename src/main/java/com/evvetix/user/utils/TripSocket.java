/*
 * Keeps one lazily created Socket.IO client, built from the URL AppConfig holds at build time.
 * createSocket registers connect and disconnect handlers that forward to whatever
 * ConnectionListener is set when the event fires. Trip events are subscribed to by callers through
 * getSocket. connect compares the remembered URL with the current setting and rebuilds the socket
 * when they differ, so a changed setting only takes effect on the next connect call.
 */
package com.evvetix.user.utils;

import android.text.TextUtils;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The one Socket.IO connection of the app, to the server at {@link AppConfig#socketUrl}. Trip
 * updates arrive as events named after the trip id in single quotes; the listener learns when the
 * connection is made or lost. Its callbacks run on the socket's own thread.
 */
public class TripSocket {
    /**
     * Emitted after the passenger changed the trip, so the driver side fetches it again.
     */
    public static final String EVENT_SHARE_ETA = "share_eta";
    private static final String TAG = TripSocket.class.getSimpleName();

    /**
     * Created on the first getInstance call and never cleared here.
     */
    private static TripSocket instance;
    private Socket socket;
    /**
     * The URL the current socket was built from. connect compares it with AppConfig.socketUrl to
     * detect a changed setting.
     */
    private String socketUrl;
    private ConnectionListener connectionListener;

    public interface ConnectionListener {
        void onSocketConnected();

        void onSocketDisconnected();
    }

    private TripSocket() {
        createSocket();
    }

    /**
     * Synchronized so that two threads making the first call at once cannot build two instances
     * and two sockets.
     */
    public static synchronized TripSocket getInstance() {
        if (instance == null) {
            instance = new TripSocket();
        }
        return instance;
    }

    private void createSocket() {
        socketUrl = AppConfig.socketUrl;
        try {
            socket = IO.socket(socketUrl);
        } catch (URISyntaxException e) {
            LogUtils.logException(TAG, e);
            // On a malformed URL the method returns before any handler is registered. While socket
            // is null, isConnected reports false and connect skips connecting.
            return;
        }
        socket.on(Socket.EVENT_CONNECT, args -> {
            LogUtils.logMessage(TAG, "connected");
            // The listener is read once into a local, so a concurrent setConnectionListener(null)
            // between the check and the call cannot cause a NullPointerException.
            ConnectionListener listener = connectionListener;
            if (listener != null) {
                listener.onSocketConnected();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            LogUtils.logMessage(TAG, "disconnected");
            ConnectionListener listener = connectionListener;
            if (listener != null) {
                listener.onSocketDisconnected();
            }
        });
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * @param connectionListener receiver of the connection state, null to stop
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Connects, first building a new socket when the URL setting has changed.
     */
    public void connect() {
        // TextUtils.equals treats two nulls as equal, so a null setting does not force a rebuild
        // on every call.
        if (socket == null || !TextUtils.equals(socketUrl, AppConfig.socketUrl)) {
            if (socket != null) {
                socket.disconnect();
                // off() with no arguments removes every listener on the old socket, including
                // trip-event subscriptions made through getSocket. Those must be registered again
                // on the new socket.
                socket.off();
            }
            createSocket();
        }
        // Skips the call when already connected, so repeated connect calls do not reconnect.
        if (socket != null && !socket.connected()) {
            socket.connect();
        }
    }

    public void disconnect() {
        if (socket != null) {
            // The socket and its handlers are kept, so a later connect reuses them.
            socket.disconnect();
        }
    }
}
