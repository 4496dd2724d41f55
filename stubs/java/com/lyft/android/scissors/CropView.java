/*
 * Stand-in for Scissors' CropView (com.lyft.android.scissors), which no registry here serves: an
 * ImageView with a square viewport as wide as the view, the image scaled to cover it and centred.
 * crop() returns the part of the image inside the viewport, at the image's own resolution.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropView extends ImageView {

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Returns null while no bitmap is shown.
     */
    public Bitmap crop() {
        // The image stays centred here; Scissors' CropView lets the user drag and pinch it, and
        // crops what the viewport then shows.
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap image = ((BitmapDrawable) drawable).getBitmap();
        int viewport = getWidth() > 0 ? getWidth() : Math.min(image.getWidth(), image.getHeight());
        // CENTER_CROP: the scale that makes the shorter side fill the viewport.
        float scale = Math.max((float) viewport / image.getWidth(), (float) viewport / image.getHeight());
        int size = Math.min(Math.round(viewport / scale), Math.min(image.getWidth(), image.getHeight()));
        return Bitmap.createBitmap(image, (image.getWidth() - size) / 2, (image.getHeight() - size) / 2, size, size);
    }
}
