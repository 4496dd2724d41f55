/*
 * Stand-in for Google App Indexing's Action, which is not on this machine: the view action's type,
 * title and addresses, as AppIndex records them.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    private final String type;
    private final String title;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }

    @Override
    public String toString() {
        return type + " \"" + title + "\" " + webUrl + " " + appUri;
    }
}
