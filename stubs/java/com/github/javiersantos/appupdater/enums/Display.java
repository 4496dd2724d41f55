/*
 * Stand-in for AppUpdater's displays (see AppUpdater).
 */
package com.github.javiersantos.appupdater.enums;

public enum Display {
    SNACKBAR
}
