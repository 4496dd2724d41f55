/*
 * Replaces GPUImage's off-screen filter call in Robolectric runs, so filter code runs without a
 * GPU.
 */
package org.taltanor.taltanor_android;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU, which Robolectric does not have: GPUImage's off-screen rendering gives back
 * the image as it is, so the app's filter code runs on to its result. (GPUImageView's on-screen
 * rendering needs no stand-in: its GL thread only starts on a real surface.)
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        // The input is copied to a new, immutable ARGB_8888 bitmap, so the caller gets a separate
        // object and never its own input back.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
