/*
 * Holds a sticker whose image comes either from a ready PNG or from its SVG. The constructor reads
 * the name and sort order, downloads and loads the SVG, throwing when there is none, and decodes
 * the PNG if one exists. getBitmap returns the PNG when present, and otherwise parses the SVG and
 * renders it so the longer side is 320 px. getPicture parses the SVG on its first call and drops
 * any bitmap, so a later getBitmap renders from the vector instead.
 */
package org.taltanor.taltanor_android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.parse.ParseFile;
import com.parse.ParseObject;

public class VectorSticker {
    private Bitmap bitmap;
    final int targetSize = 320;
    private com.pixplicity.sharp.SharpPicture svgPicture = null;
    private com.pixplicity.sharp.Sharp svgDocument;
    private String name;
    /**
     * Sort key that StickerSheetAdapter sets from the group and position.
     */
    public int order;

    public VectorSticker(ParseObject stickerDetailsObject, int order) throws Exception {
        this.name = stickerDetailsObject.getString("name");
        this.order = order;

            ParseFile svgFile = stickerDetailsObject.getParseFile("svgFile");
            if (svgFile != null) {
                // getFile blocks while the file downloads, which is why stickers are built off the
                // main thread.
                svgDocument = com.pixplicity.sharp.Sharp.loadFile(svgFile.getFile());
            } else {
                throw new Exception("Sticker svgFile empty");
            }
            ParseFile pngFile = stickerDetailsObject.getParseFile("pngFile");
            if (pngFile != null) {
                // If decoding fails, the bitmap stays null and getBitmap renders from the SVG
                // instead.
                bitmap = BitmapFactory.decodeFile(pngFile.getFile().getAbsolutePath());
            }
    }


    /**
     * Needs svgPicture set first, which getBitmap ensures before calling. Example: bounds of 300
     * by 600 give a 160 by 320 bitmap.
     */
    private void renderBitmap() {
        int width;
        int height;

        RectF renderBounds = svgPicture.getBounds();

        if (renderBounds.width() >= renderBounds.height()) {
            width = targetSize;
            height = (int) (renderBounds.height() / renderBounds.width() * targetSize);
        } else {
            height = targetSize;
            width = (int) (renderBounds.width() / renderBounds.height() * targetSize);
        }


        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas bitmapHolder = new Canvas(bitmap);

        Rect dst = new Rect(0, 0, width, height);

        Log.d("VectorSticker", "setBitmap: stickerName = " + getName() + " dst = " + dst.toString());
        bitmapHolder.drawPicture(svgPicture.getPicture(), dst);
    }

    public com.pixplicity.sharp.SharpPicture getPicture() {
        if (svgPicture == null) {
            // Once the vector picture is in use, the PNG bitmap is dropped so getBitmap renders
            // from the same picture.
            svgPicture = svgDocument.getSharpPicture();
            if (bitmap != null) {
                bitmap = null;
            }
        }
        return svgPicture;
    }

    public Bitmap getBitmap() {
        // A null bitmap, meaning no PNG or one dropped by getPicture, is rendered once and then
        // kept.
        if (bitmap == null) {
            if (svgPicture == null) {
                svgPicture = svgDocument.getSharpPicture();
            }
            renderBitmap();
        }
        return bitmap;
    }

    public String getName() {
        return name;
    }
}
