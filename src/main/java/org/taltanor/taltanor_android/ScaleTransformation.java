/*
 * Resizes each bitmap Picasso loads so that it covers the target size with its aspect ratio kept.
 * The relatively shorter side matches the target and the other side comes out at least as large,
 * and nothing is cropped. The source is recycled whenever a new bitmap replaces it.
 */
package org.taltanor.taltanor_android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

class ScaleTransformation implements Transformation {

    private final int targetWidth;
    private final int targetHeight;

    public ScaleTransformation(int w, int h) {
        targetWidth = w;
        targetHeight = h;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Rect r = calculateFit(source.getWidth(), source.getHeight(), targetWidth, targetHeight);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, r.width(), r.height(), true);
        // createScaledBitmap can return the source itself, so only a replaced source is recycled.
        if (scaledBitmap != source) {
            source.recycle();
        }
        return scaledBitmap;
    }

    @Override
    public String key() {
        // A key such as "300x200" gives each target size its own cache entry.
        return targetWidth + "x" + targetHeight;
    }

    static Rect calculateFit(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        final int srcRectWidth, srcRectHeight;
        if (srcWidth == dstWidth && srcHeight == dstHeight) {
            srcRectWidth = dstWidth;
            srcRectHeight = dstHeight;
        } else {
            float scale;
            final float widthRatio = dstWidth / (float) srcWidth;
            final float heightRatio = dstHeight / (float) srcHeight;
            // Cross-multiplying compares the aspect ratios without dividing. For a 400x200 source
            // and a 100x100 target, 80000 > 20000, so the scale is 0.5 and the result is 200x100.
            if (srcWidth * dstHeight > dstWidth * srcHeight) {
                // Scale by *height*
                scale = heightRatio;
            } else {
                // Scale by *width*
                scale = widthRatio;
            }
            // Adding 0.5 before truncating rounds to the nearest pixel.
            srcRectWidth = (int) (srcWidth * scale + 0.5f);
            srcRectHeight = (int) (srcHeight * scale + 0.5f);
        }

        return new Rect(0, 0, srcRectWidth, srcRectHeight);
    }

}
