/*
 * Stand-in for Google Play services' GoogleApiClient (not served here): connect() and
 * disconnect() set whether it is connected; AppIndex keeps the current view on it.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.appindexing.Action;

public class GoogleApiClient {
    public Action currentView;
    private boolean connected;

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
