/*
 * Stand-in for the app-update prompt (com.prompt.display.core), which no registry here serves. It
 * asks the app store stand-in, AppStore, for a newer version of the app and, when there is one,
 * shows the prompt in the given style for the given duration. AppStore reports none, so nothing
 * shows unless a caller tells AppStore of a newer version.
 */
package com.prompt.display.core;

import android.app.Activity;
import android.support.design.widget.Snackbar;

import com.prompt.display.core.options.DisplayDuration;
import com.prompt.display.core.options.DisplayStyle;

public class DisplayPrompt {
    private final Activity activity;
    private DisplayDuration duration = DisplayDuration.INDEFINITE;

    public DisplayPrompt(Activity activity) {
        this.activity = activity;
    }

    /**
     * SNACKBAR is the one style there is.
     */
    public DisplayPrompt setDisplayStyle(DisplayStyle style) {
        return this;
    }

    public DisplayPrompt setDuration(DisplayDuration duration) {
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
