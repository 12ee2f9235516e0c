/*
 * Rebuilds FeedbackScreenshot objects from a Parcel by passing the parcel to
 * FeedbackScreenshot.readFromParcel, and makes arrays of that type filled with nulls.
 */
package com.google.android.feedback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcelable.Creator of FeedbackScreenshot.
 */
public class ScreenshotCreator implements Parcelable.Creator<FeedbackScreenshot> {
  @Override
  public FeedbackScreenshot createFromParcel(Parcel in) {
    return FeedbackScreenshot.readFromParcel(in);
  }

  @Override
  public FeedbackScreenshot[] newArray(int size) {
    return new FeedbackScreenshot[size];
  }
}
