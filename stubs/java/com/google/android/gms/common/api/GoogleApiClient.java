/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: only the
 * connection state; the games helper stand-in connects and disconnects it.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    /**
     * Connects at once, unlike the real client, which connects later and calls back.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }
}
