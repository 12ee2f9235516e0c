/*
 * Adds the user's text, logs, package lists and build details to the platform's
 * ApplicationErrorReport and carries all of it through a Parcel. The public constructor copies the
 * base fields from a system report. CREATOR uses the private constructor, which reads the base
 * part with readFromParcel and then the added fields. writeToParcel writes them in exactly that
 * order, because a Parcel stores values by position, not by name.
 */
package com.google.android.feedback;

import android.app.ApplicationErrorReport;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The system's error report plus what the user typed, the logs and the system and build info
 * that are sent with it.
 */
public class ExtendedErrorReport extends ApplicationErrorReport {
    /**
     * These fields are public so ErrorReportAdapter can read them by name; renaming one makes its
     * lookup throw NoSuchFieldException.
     */
    public String description;
    public String systemLog;
    public String eventLog;
    public List<String> installedPackages;
    public List<String> runningApplications;
    public String anrStackTraces;

    public String device;
    public String buildId;
    public String buildType;
    public String model;
    public String product;
    public int sdk_int;
    public String release;
    public String incremental;
    public String codename;
    public String board;
    public String brand;

    public int packageVersion;
    public String packageVersionName;

    /**
     * Only the base fields are copied; the added fields stay null or 0 until they are set.
     * crashInfo, anrInfo and batteryInfo are shared with the given report, not copied.
     */
    public ExtendedErrorReport(ApplicationErrorReport report) {
        type = report.type;
        packageName = report.packageName;
        installerPackageName = report.installerPackageName;
        processName = report.processName;
        time = report.time;
        systemApp = report.systemApp;
        crashInfo = report.crashInfo;
        anrInfo = report.anrInfo;
        batteryInfo = report.batteryInfo;
    }

    private ExtendedErrorReport(Parcel in) {
        // The base part comes first because super.writeToParcel writes it first; each read below
        // must match the write at the same position in writeToParcel.
        readFromParcel(in);
        description = in.readString();
        systemLog = in.readString();
        eventLog = in.readString();
        installedPackages = in.createStringArrayList();
        runningApplications = in.createStringArrayList();
        anrStackTraces = in.readString();
        device = in.readString();
        buildId = in.readString();
        buildType = in.readString();
        model = in.readString();
        product = in.readString();
        sdk_int = in.readInt();
        release = in.readString();
        incremental = in.readString();
        codename = in.readString();
        board = in.readString();
        brand = in.readString();
        packageVersion = in.readInt();
        packageVersionName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(description);
        dest.writeString(systemLog);
        dest.writeString(eventLog);
        dest.writeStringList(installedPackages);
        dest.writeStringList(runningApplications);
        dest.writeString(anrStackTraces);
        dest.writeString(device);
        dest.writeString(buildId);
        dest.writeString(buildType);
        dest.writeString(model);
        dest.writeString(product);
        dest.writeInt(sdk_int);
        dest.writeString(release);
        dest.writeString(incremental);
        dest.writeString(codename);
        dest.writeString(board);
        dest.writeString(brand);
        dest.writeInt(packageVersion);
        dest.writeString(packageVersionName);
    }

    /**
     * Parcel.readParcelable looks this field up by the name CREATOR. It hides the base class's
     * field, so a parcel written from this object reads back as this subclass, with its added
     * fields.
     */
    public static final Parcelable.Creator<ExtendedErrorReport> CREATOR =
            new Parcelable.Creator<ExtendedErrorReport>() {
        public ExtendedErrorReport createFromParcel(Parcel source) {
            return new ExtendedErrorReport(source);
        }

        public ExtendedErrorReport[] newArray(int size) {
            return new ExtendedErrorReport[size];
        }
    };
}
