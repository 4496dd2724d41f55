/*
 * Stand-in for Sharp's rendered SVG: the recorded Picture and its bounds (see Sharp).
 */
package com.pixplicity.sharp;

import android.graphics.Picture;
import android.graphics.RectF;

public class SharpPicture {
    private final Picture picture;

    SharpPicture(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }

    public RectF getBounds() {
        return new RectF(0, 0, picture.getWidth(), picture.getHeight());
    }
}
