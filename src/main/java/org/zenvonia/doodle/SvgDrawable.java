/*
 * One placed item kept both as a vector picture and as a bitmap, described by a center point, a
 * size and its own matrix that touch gestures edit directly. draw scales the center-based box and
 * picks the picture or the bitmap.
 */
package org.zenvonia.doodle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.pixplicity.sharp.SharpPicture;

public class SvgDrawable implements Drawable2 {
    private Bitmap bitmap;
    private Picture picture;
    private float x;
    private float y;
    private float width;
    private float height;
    private Matrix matrix;
    private Paint paint;
    private float alpha = 0.0F;

    /**
     * The picture is taken out of the SharpPicture once here; the bitmap is used as given.
     */
    public SvgDrawable(SharpPicture svg, Bitmap bitmap, int x, int y, int width, int height) {
        this.bitmap = bitmap;
        this.picture = svg.getPicture();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.matrix = new Matrix();
        this.paint = null;
    }

    @Override
    public float getX() {
        return this.x;
    }

    @Override
    public float getY() {
        return this.y;
    }

    @Override
    public void draw(Canvas canvas, float xScale, float yScale, boolean showPicture) {
        canvas.save();
        // setMatrix replaces the canvas transform outright rather than adding to it; save and
        // restore put the previous transform back.
        canvas.setMatrix(this.matrix);
        // Box from center and size, then scaled: center 100,50, size 40 by 20 at scale 2 gives
        // 160,80 to 240,120.
        RectF rect = new RectF((this.x - this.width / 2.0F) * xScale, (this.y - this.height / 2.0F) * yScale, (this.x + this.width / 2.0F) * xScale, (this.y + this.height / 2.0F) * yScale);
        // showPicture picks the vector picture; otherwise the bitmap is stretched over the same
        // box.
        if(showPicture) {
            canvas.drawPicture(this.picture, rect);
        } else {
            canvas.drawBitmap(this.bitmap, null, rect, null);
        }
        canvas.restore();
    }

    @Override
    public Matrix getMatrix() {
        return this.matrix;
    }

    @Override
    public float getHeight() {
        return this.height;
    }

    @Override
    public float getWidth() {
        return this.width;
    }
}
