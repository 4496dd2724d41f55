/*
 * Stand-in for the update prompt's display durations (see DisplayPrompt), each with its Snackbar
 * length.
 */
package com.prompt.display.core.options;

import android.support.design.widget.Snackbar;

public enum DisplayDuration {
    INDEFINITE(Snackbar.LENGTH_INDEFINITE);

    public final int snackbarLength;

    DisplayDuration(int snackbarLength) {
        this.snackbarLength = snackbarLength;
    }
}
