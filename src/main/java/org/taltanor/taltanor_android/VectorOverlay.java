/*
 * Builds an overlay image from a Parse object's name, shadow flag and SVG file. The constructor
 * downloads the SVG with a blocking call, parses it, and rasterizes it once so its longest side is
 * 640 px with the aspect ratio kept. It throws when there is no svgFile or the download fails.
 * render draws the same picture at any requested size. When shadow is set, both paths draw a
 * blurred alpha copy under the image, with a radius of one thirty-sixth of the width.
 */
package org.taltanor.taltanor_android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseFile;
import com.parse.ParseObject;

public class VectorOverlay {

    private Bitmap bitmap;
    /**
     * Length in pixels of the longer side of the bitmap built by rasterize.
     */
    final private int targetSize = 640;
    private com.pixplicity.sharp.SharpPicture svgPicture;
    private com.pixplicity.sharp.Sharp svgDocument;
    public int index;
    private String name;
    private Boolean shadow;

    public VectorOverlay(ParseObject overlayDetailsObject, int index) throws Exception {
        this.name = overlayDetailsObject.getString("name");
        this.shadow = overlayDetailsObject.getBoolean("shadow");
        Log.d("VectorSticker", "VectorOverlay: shadow = " + shadow);
        this.index = index;
        ParseFile svgFile = overlayDetailsObject.getParseFile("svgFile");
        if (svgFile != null) {
            try {

                // getFile blocks until the file is available. A ParseException is logged and
                // rethrown, so no overlay is created.
                svgDocument = com.pixplicity.sharp.Sharp.loadFile(svgFile.getFile());
                svgPicture = svgDocument.getSharpPicture();

                rasterize();
            } catch (com.parse.ParseException e1) {
                e1.printStackTrace();
                Crashlytics.logException(e1);
                throw e1;
            }
        } else {
            throw new Exception("Overlay svgFile empty");
        }
    }

    /**
     * The picture is stretched to exactly width by height, so the caller chooses the aspect ratio.
     */
    public Bitmap render(int width, int height) {
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas bitmapHolder = new Canvas(newBitmap);
        Rect dst = new Rect(0, 0, width, height);
        bitmapHolder.drawPicture(svgPicture.getPicture(), dst);
        if (shadow) {
            // Example: a width of 720 gives a blur radius of 20. The shadow bitmap becomes the
            // background and the image is drawn over it at the same size.
            Bitmap shadowBitmap = AppUtils.createShadow(newBitmap, newBitmap.getWidth() / 36);
            return AppUtils.mergeBitmaps(shadowBitmap, newBitmap);
        }
        return newBitmap;
    }

    private void rasterize() {
        int width;
        int height;

        RectF renderBounds = svgPicture.getBounds();

        if (renderBounds.width() >= renderBounds.height()) {
            width = targetSize;
            // Example: bounds of 200 by 100 give 640 by 320. The cast truncates any fraction.
            height = (int) (renderBounds.height() / renderBounds.width() * targetSize);
        } else {
            height = targetSize;
            width = (int) (renderBounds.width() / renderBounds.height() * targetSize);
        }


        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas bitmapHolder = new Canvas(bitmap);

        Rect dst = new Rect(0, 0, width, height);

        Log.d("VectorSticker", "setBitmap: dst = " + dst.toString());
        bitmapHolder.drawPicture(svgPicture.getPicture(), dst);

        if (shadow) {
            Bitmap shadowBitmap = AppUtils.createShadow(bitmap, bitmap.getWidth() / 36);

            // The merged bitmap replaces the plain one, so getBitmap returns the shadowed version.
            bitmap = AppUtils.mergeBitmaps(shadowBitmap, bitmap);
        }
    }


    public Bitmap getBitmap() {
        return bitmap;
    }
}
