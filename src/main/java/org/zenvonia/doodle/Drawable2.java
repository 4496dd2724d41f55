/*
 * Contract for a canvas item: center point, size, an editable transform matrix and scaled drawing.
 */
package org.zenvonia.doodle;

import android.graphics.Canvas;
import android.graphics.Matrix;

public interface Drawable2 {
    Matrix getMatrix();
    float getX();
    float getY();
    void draw(Canvas canvas, float xScale, float yScale, boolean showPicture);
    float getHeight();
    float getWidth();
}
