/*
 * Checks that FeedbackScreenshot keeps a screenshot as Base64 text along with its width and
 * height, and that the text and size are unchanged after a write to and read from a Parcel.
 * Byte-array input is taken as is, while a Bitmap is encoded before storage.
 */
package com.google.android.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Parcel;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenshotTest {

    @Test
    public void screenshotIsBase64WithItsSizeAndSurvivesAParcel() {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        FeedbackScreenshot shot = FeedbackScreenshot.from(jpeg, 640, 480);
        // The MIME decoder ignores line breaks, so the check holds even if the encoded text is
        // wrapped.
        assertArrayEquals(jpeg, Base64.getMimeDecoder().decode(shot.base64EncodedScreenshot));

        Parcel parcel = Parcel.obtain();
        shot.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading past the written
        // data.
        parcel.setDataPosition(0);
        FeedbackScreenshot copy = (FeedbackScreenshot) FeedbackScreenshot.CREATOR.createFromParcel(parcel);
        assertEquals(shot.base64EncodedScreenshot, copy.base64EncodedScreenshot);
        assertEquals(640, copy.width);
        assertEquals(480, copy.height);

        shot = FeedbackScreenshot.from(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        byte[] bytes = Base64.getMimeDecoder().decode(shot.base64EncodedScreenshot);
        // The first two bytes, 0xFF then 0xD8, are the JPEG start marker, showing that
        // from(Bitmap) compresses the bitmap to JPEG.
        assertEquals(0xFFD8, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        assertEquals(4, shot.width);
        assertEquals(3, shot.height);
    }
}
