package org.taltanor.taltanor_android;

import android.graphics.Rect;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Rules the crop rests on: how far an EXIF orientation turns a photo, and the size a photo is
 * scaled to so that it covers the crop square.
 */
public class RulesTest extends AppTest {

    @Test
    public void exifOrientationTurnsClockwiseAndIgnoresMirroring() {
        assertEquals(90, AppUtils.exifToDegrees(6));
        assertEquals(180, AppUtils.exifToDegrees(3));
        assertEquals(270, AppUtils.exifToDegrees(8));
        for (int unturned : new int[]{-1, 1, 2, 4, 5, 7}) {
            assertEquals(0, AppUtils.exifToDegrees(unturned));
        }
    }

    @Test
    public void scaledPhotoCoversTheTargetKeepingItsShape() {
        assertEquals(new Rect(0, 0, 200, 100), ScaleTransformation.calculateFit(400, 200, 100, 100));
        assertEquals(new Rect(0, 0, 100, 200), ScaleTransformation.calculateFit(200, 400, 100, 100));
        assertEquals(new Rect(0, 0, 427, 320), ScaleTransformation.calculateFit(400, 300, 320, 320));
        assertEquals(new Rect(0, 0, 320, 320), ScaleTransformation.calculateFit(320, 320, 320, 320));
    }
}
