/*
 * Holds one filter choice: a preview bitmap, the Parse record behind it, a display name and an
 * integer priority, all set once by the constructor.
 */
package org.taltanor.taltanor_android;

import android.graphics.Bitmap;

import com.parse.ParseObject;

/**
 * One filter in the filter list: the user's thumbnail rendered through it, its Parse object, its
 * name and its priority.
 */
public class FilterItem {
    private Bitmap thumbnail;
    private ParseObject object;
    private String name;
    private int priority;

    /**
     * Stores the values as passed, with no null checks and no copies.
     */
    public FilterItem(Bitmap thumbnail, ParseObject object, String name, int priority) {
        this.thumbnail = thumbnail;
        this.object = object;
        this.name = name;
        this.priority = priority;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public ParseObject getObject() {
        return object;
    }

    public String getName() {
        return name;
    }
}
