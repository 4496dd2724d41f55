/*
 * Stand-in for Google Play services' GoogleApiClient, which is not on this machine: it connects to
 * nothing and only keeps whether it is connected, for the AppIndex stand-in.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private boolean connected;

    /**
     * Connects at once here; the real connect is asynchronous, reporting through callbacks.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
