/*
 * Stand-in for ParseUI's ParseLoginBuilder (com.parse.ui), which no registry here serves: it builds
 * the intent of ParseLoginActivity, a plain username and password log-in screen.
 */
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

public class ParseLoginBuilder {
    private final Context context;

    public ParseLoginBuilder(Context context) {
        this.context = context;
    }

    public Intent build() {
        // No options travel as extras, unlike ParseUI's builder.
        return new Intent(context, ParseLoginActivity.class);
    }
}
