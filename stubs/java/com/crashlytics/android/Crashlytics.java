/*
 * Stand-in for Crashlytics, the crash reporting service, which no registry here serves. What it is
 * given goes to the Android log under the tag "Crashlytics" instead of a remote report.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    /**
     * Only logs here; Crashlytics attaches the pair to later crash reports.
     */
    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        setString("userIdentifier", identifier);
    }

    public static void setUserName(String name) {
        setString("userName", name);
    }
}
