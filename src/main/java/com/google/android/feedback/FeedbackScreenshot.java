/*
 * Holds a screenshot as Base64 text with its pixel size so it can travel in a Parcel. The from
 * methods build one from raw bytes or from a Bitmap. writeToParcel and readFromParcel must keep
 * the same string, width, height order.
 */
package com.google.android.feedback;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class FeedbackScreenshot implements Parcelable {
  public String base64EncodedScreenshot;
  public int width;
  public int height;

  protected FeedbackScreenshot() {
  }

  public static FeedbackScreenshot from(byte[] screenshotBytes, int width, int height) {
    FeedbackScreenshot feedbackScreenshot = new FeedbackScreenshot();
    feedbackScreenshot.width = width;
    feedbackScreenshot.height = height;
    feedbackScreenshot.base64EncodedScreenshot =
        Base64.encodeToString(screenshotBytes, Base64.DEFAULT);
    return feedbackScreenshot;
  }


  public static FeedbackScreenshot from(Bitmap screenshot) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Re-encodes the Bitmap as JPEG at quality 70, so the stored bytes are lossy. Width and height
    // come from the Bitmap rather than from the encoded data.
    screenshot.compress(Bitmap.CompressFormat.JPEG, 70, bos);
    byte[] screenshotBytes = bos.toByteArray();
    return from(screenshotBytes, screenshot.getWidth(), screenshot.getHeight());
  }


  public static FeedbackScreenshot readFromParcel(Parcel in) {
    FeedbackScreenshot feedbackScreenshot = new FeedbackScreenshot();
    feedbackScreenshot.base64EncodedScreenshot = in.readString();
    // If reading either int throws, both width and height are set to 0 instead of failing the
    // whole read.
    try {
      feedbackScreenshot.width = in.readInt();
      feedbackScreenshot.height = in.readInt();
    } catch (Exception e) {
      feedbackScreenshot.width = 0;
      feedbackScreenshot.height = 0;
    }
    return feedbackScreenshot;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(base64EncodedScreenshot);
    out.writeInt(width);
    out.writeInt(height);
  }

  public static final Parcelable.Creator CREATOR = new ScreenshotCreator();
}
