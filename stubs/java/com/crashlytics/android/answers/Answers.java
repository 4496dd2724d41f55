/*
 * Stand-in for Crashlytics Answers, the analytics service, which no registry here serves. Each
 * custom event is written to the Android log under the tag "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
