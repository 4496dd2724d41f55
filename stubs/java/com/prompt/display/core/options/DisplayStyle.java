/*
 * Stand-in for the update prompt's display styles (see DisplayPrompt).
 */
package com.prompt.display.core.options;

public enum DisplayStyle {
    SNACKBAR
}
