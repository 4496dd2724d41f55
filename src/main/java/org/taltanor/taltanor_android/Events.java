/*
 * Two immutable EventBus messages: BitmapPairEvent carries a base bitmap and an overlay to
 * EditPhotoActivity, where a null base marks a failed crop, and ImageUriEvent carries the saved
 * image's URI onward.
 */
package org.taltanor.taltanor_android;

import android.graphics.Bitmap;
import android.net.Uri;

public class Events {

    public static class ImageUriEvent {

        public final Uri uri;

        public ImageUriEvent(Uri _uri) {
            uri = _uri;
        }
    }

    public static class BitmapPairEvent {

        public final Bitmap baseBitmap;
        public final Bitmap overlayBitmap;

        public BitmapPairEvent(Bitmap _baseBitmap, Bitmap _overlayBitmap) {
            baseBitmap = _baseBitmap;
            overlayBitmap = _overlayBitmap;
        }
    }
}
