/*
 * Stand-in for Google App Indexing, which is not on this machine: start and end record the view
 * action in the Android log instead of sending it to Google.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
    public static final Object API = "AppIndex.API";
    public static class AppIndexApi {
        /**
         * Returns nothing here; the real start returns a PendingResult.
         */
        public static void start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start " + action + " connected=" + client.isConnected());
        }

        public static void end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end " + action + " connected=" + client.isConnected());
        }
    }
}
