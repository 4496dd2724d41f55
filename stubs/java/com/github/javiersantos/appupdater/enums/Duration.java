/*
 * Stand-in for AppUpdater's durations (see AppUpdater), each with its Snackbar length.
 */
package com.github.javiersantos.appupdater.enums;

import android.support.design.widget.Snackbar;

public enum Duration {
    /**
     * AppUpdater's Duration also has NORMAL.
     */
    INDEFINITE(Snackbar.LENGTH_INDEFINITE);

    public final int snackbarLength;

    Duration(int snackbarLength) {
        this.snackbarLength = snackbarLength;
    }
}
