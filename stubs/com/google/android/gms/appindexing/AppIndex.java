/*
 * Stand-in for Google Play services' App Indexing (not served here): start() records the action
 * as the connected client's current view, end() clears it.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = "AppIndex.API";

    public static final class AppIndexApi {
        public static void start(GoogleApiClient client, Action action) {
            if (client.isConnected()) {
                client.currentView = action;
            }
        }

        public static void end(GoogleApiClient client, Action action) {
            client.currentView = null;
        }
    }
}
