/*
 * Calls the static helpers of AppUtils and ScaleTransformation directly with fixed inputs and
 * checks their exact results. No screen is involved, apart from a small PNG written to the cache
 * directory for the thumbnail test.
 */
package org.taltanor.taltanor_android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * Rules the crop and the share rest on: how far an EXIF orientation turns a photo, the size a
 * photo is scaled to so that it covers the crop square, and the size of a thumbnail.
 */
public class RulesTest extends AppTest {

    @Test
    public void exifOrientationTurnsClockwiseAndIgnoresMirroring() {
        // EXIF orientations 6, 3 and 8 are the plain rotations. The mirrored codes 2, 4, 5 and 7,
        // the normal code 1 and -1 all turn the photo by 0 degrees.
        assertEquals(90, AppUtils.exifToDegrees(6));
        assertEquals(180, AppUtils.exifToDegrees(3));
        assertEquals(270, AppUtils.exifToDegrees(8));
        for (int unturned : new int[]{-1, 1, 2, 4, 5, 7}) {
            assertEquals(0, AppUtils.exifToDegrees(unturned));
        }
    }

    @Test
    public void thumbnailHasTheWidthAndHeightAskedFor() throws Exception {
        // getThumbnail reads from a Uri, so an 80×60 PNG is written to a real file first.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap thumbnail = AppUtils.getThumbnail(RuntimeEnvironment.getApplication(), Uri.fromFile(file), 40, 20);
        // The requested 40×20 does not keep the source's 4:3 shape, so these checks show the
        // thumbnail takes the exact size asked for, not a proportional one.
        assertEquals(40, thumbnail.getWidth());
        assertEquals(20, thumbnail.getHeight());
    }

    @Test
    public void scaledPhotoCoversTheTargetKeepingItsShape() {
        // The photo is scaled until its shorter side equals the target and keeps its shape. For
        // example, 400×200 into 100×100 scales by 0.5 to 200×100, and 200×400 gives 100×200.
        assertEquals(new Rect(0, 0, 200, 100), ScaleTransformation.calculateFit(400, 200, 100, 100));
        assertEquals(new Rect(0, 0, 100, 200), ScaleTransformation.calculateFit(200, 400, 100, 100));
        // 400×300 into 320 scales by 320/300, so the width 426.67 becomes 427. A square already at
        // the target size is left as it is.
        assertEquals(new Rect(0, 0, 427, 320), ScaleTransformation.calculateFit(400, 300, 320, 320));
        assertEquals(new Rect(0, 0, 320, 320), ScaleTransformation.calculateFit(320, 320, 320, 320));
    }
}
