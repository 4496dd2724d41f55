/*
 * Stand-in for AppUpdater (com.github.javiersantos.appupdater), the app-update prompt, which no
 * registry here serves. It asks the app store stand-in, AppStore, for a newer version of the app
 * and, when there is one, shows the prompt in the given display for the given duration. AppStore
 * reports none, so nothing shows unless a caller tells AppStore of a newer version.
 */
package com.github.javiersantos.appupdater;

import android.app.Activity;
import android.support.design.widget.Snackbar;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.Duration;

public class AppUpdater {
    private final Activity activity;
    private Duration duration = Duration.INDEFINITE;

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * SNACKBAR is the one display there is.
     */
    public AppUpdater setDisplay(Display display) {
        // The argument is ignored here; AppUpdater itself also offers dialog and notification
        // displays and shows the chosen one.
        return this;
    }

    public AppUpdater setDuration(Duration duration) {
        this.duration = duration;
        return this;
    }

    public void start() {
        String newerVersion = AppStore.newerVersion();
        if (newerVersion == null) {
            return;
        }
        Snackbar.make(activity.findViewById(android.R.id.content),
                "Version " + newerVersion + " is available", duration.snackbarLength).show();
    }
}
