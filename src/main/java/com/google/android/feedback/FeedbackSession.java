/*
 * Holds the state for one error report: the report itself, the app's icon and label, the fetched
 * logs, and lists of installed packages and running processes. A new session gathers package,
 * process and build data, plus stack traces for ANR reports, when it is constructed. A restored
 * session reads all of that back from a Bundle and looks up only the icon and label again.
 * FeedbackActivity drives it through onStart, onStop, onClick and onGotSystemLog, and it writes to
 * the shared views only while it is the top session. The send and preview buttons stay disabled
 * until logs arrive or a timeout gives up on them.
 */
package com.google.android.feedback;

import android.app.ActivityManager;
import android.app.ApplicationErrorReport;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * FeedbackSession is a context for sending a single bug report.
 */
public class FeedbackSession {
    /**
     * Assigned to the report's package and process lists when the user withholds private data, so
     * those lists are empty rather than null.
     */
    private static final List<String> EMPTY_STRING_LIST = new ArrayList<String>();
    /**
     * Shared by all sessions to schedule the log timeout.
     */
    private static final Handler mHandler = new Handler();

    private FeedbackActivity mContext;
    private Drawable mAppIcon;
    private String mAppLabel;
    private String mSystemLog;
    private String mEventLog;
    private String mAnrStackTraces;
    private ArrayList<String> mInstalledPackages;
    private ArrayList<String> mRunningApps;
    /**
     * Set by the first onGotSystemLog call; it enables the buttons and makes later log results be
     * ignored.
     */
    private boolean mGotSystemLogs;
    /**
     * Defaults to sending private data; updateReport overwrites it with the checkbox value.
     */
    private boolean mSendPrivateData = true;

    private ExtendedErrorReport mReport;

    public FeedbackSession(FeedbackActivity context, ApplicationErrorReport report) {
        mContext = context;
        // The report is wrapped first because getSystemInfo reads its type, and getAppInfo and
        // getBuildInfo read its package name.
        mReport = new ExtendedErrorReport(report);
        getSystemInfo();
        getAppInfo();
        getBuildInfo(mReport);
    }

    public FeedbackSession(FeedbackActivity context, Bundle savedInstanceState) {
        mContext = context;
        // Restoring sets mReport, which getAppInfo needs; the icon and label are not part of the
        // saved state.
        onRestoreInstanceState(savedInstanceState);
        getAppInfo();
    }

    private void updateUi() {
        // All sessions share the activity's views, so only the top session writes to them.
        if (FeedbackActivity.isCurrentSession(this)) {
            ImageView iconView = (ImageView) mContext.findViewById(R.id.app_icon);
            iconView.setImageDrawable(mAppIcon);

            TextView textView = (TextView) mContext.findViewById(R.id.app_name);
            textView.setText(mAppLabel);

            EditText et = (EditText) mContext.findViewById(R.id.feedback);
            et.setText(mReport.description);

            CheckBox cb = (CheckBox) mContext.findViewById(R.id.send_system_info);
            cb.setChecked(mSendPrivateData);

            setButtonsEnabled(mGotSystemLogs);
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        if (FeedbackActivity.isCurrentSession(this)) {
            mContext.findViewById(R.id.send).setEnabled(enabled);
            mContext.findViewById(R.id.preview).setEnabled(enabled);
            // While logs are pending, a progress indicator replaces the app icon and both buttons
            // are disabled.
            mContext.findViewById(R.id.app_icon).setVisibility(enabled ? View.VISIBLE : View.GONE);
            mContext.findViewById(R.id.progress).setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Looks up the icon and label of the reported package, falling back to
     * default ones if the package is unknown.
     */
    private void getAppInfo() {
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(mReport.packageName, 0);
            mAppIcon = pm.getApplicationIcon(appInfo);
            CharSequence s = pm.getApplicationLabel(appInfo);
            if (s != null) {
                mAppLabel = s.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep values as null
        }

        // Reached both when the package is unknown and when the lookup gave no icon or label.
        if (mAppIcon == null) {
            mAppIcon = mContext.getResources().getDrawable(R.drawable.icon);
        }
        if (mAppLabel == null) {
            mAppLabel = mContext.getResources().getString(R.string.unknown_app);
        }
    }

    private void getBuildInfo(ExtendedErrorReport report) {
        report.device = android.os.Build.DEVICE;
        report.buildId = android.os.Build.DISPLAY;
        report.buildType = android.os.Build.TYPE;
        report.model = android.os.Build.MODEL;
        report.product = android.os.Build.PRODUCT;
        report.sdk_int = android.os.Build.VERSION.SDK_INT;
        report.release = android.os.Build.VERSION.RELEASE;
        report.incremental = android.os.Build.VERSION.INCREMENTAL;
        report.codename = android.os.Build.VERSION.CODENAME;
        report.board = android.os.Build.BOARD;
        report.brand = android.os.Build.BRAND;

        // version code and name
        try {
            PackageManager pm = mContext.getPackageManager();
            // If the package can't be found, the version fields keep whatever values the report
            // already had.
            PackageInfo packageInfo = pm.getPackageInfo(report.packageName, 0);
            report.packageVersion = packageInfo.versionCode;
            report.packageVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep default values
        }
    }

    /**
     * Collects the installed packages, the running processes and, for an ANR report, the ANR
     * stack traces.
     */
    private void getSystemInfo() {
        mInstalledPackages = new ArrayList<String>();
        mRunningApps = new ArrayList<String>();

        //
        // installed packages
        //
        for (PackageInfo info : mContext.getPackageManager().getInstalledPackages(0)) {
            mInstalledPackages.add(info.packageName);
        }

        //
        // running applications
        //
        ActivityManager am = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : apps) {
            mRunningApps.add(app.processName);
        }

        // Stack traces are read only for ANR reports; for other reports mAnrStackTraces stays
        // null.
        if (mReport.type == ApplicationErrorReport.TYPE_ANR) {
            mAnrStackTraces = getAnrStackTraces();
        }
    }

    private String getAnrStackTraces() {
        FileReader file = null;
        try {
            file = new FileReader("/data/anr/traces.txt");
            BufferedReader reader = new BufferedReader(file);
            StringBuilder result = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                result.append(line);
                // readLine strips line endings, so a newline is added back after each line.
                result.append("\n");
            }
            return result.toString();
        } catch (FileNotFoundException e) {
            // A missing or unreadable traces file yields null, and the ANR data then carries no
            // stack traces.
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // who cares?
                }
            }
        }
    }

    /**
     * Handle click on FeedbackActivity buttons.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.preview:
            showPreview();
            break;

        case R.id.send:
            send();
            break;
        }
    }

    private void updateReport() {
        // Only the top session reads the form; any other session's report keeps what it last
        // saved.
        if (FeedbackActivity.isCurrentSession(this)) {
            // get the user feedback
            EditText feedback = (EditText) mContext.findViewById(R.id.feedback);
            mReport.description = feedback.getText().toString();

            // whether the user allows sending the system info
            CheckBox cb = (CheckBox) mContext.findViewById(R.id.send_system_info);
            mSendPrivateData = cb.isChecked();

            // handle including the system info
            mReport.systemLog = mSendPrivateData ? mSystemLog : null;
            mReport.eventLog = mSendPrivateData ? mEventLog : null;
            mReport.installedPackages = mSendPrivateData ? mInstalledPackages : EMPTY_STRING_LIST;
            mReport.runningApplications = mSendPrivateData ? mRunningApps : EMPTY_STRING_LIST;
            mReport.anrStackTraces = mSendPrivateData ? mAnrStackTraces : null;
        }
    }

    private void send() {
        updateReport();
        mContext.sendErrorReport(mReport);
        // The clicked session is the top one, so this removes it and either reveals the previous
        // session or finishes the activity.
        mContext.popSession();
    }

    private void showPreview() {
        updateReport();
        Intent intent = new Intent(mContext, PreviewActivity.class);
        mContext.startActivity(intent);
    }

    void onSaveInstanceState(Bundle out) {
        // The form is read first so that text typed since the last save also lands in the bundle.
        updateReport();
        out.putParcelable("feedback.REPORT", mReport);
        out.putString("feedback.SYSTEM_LOG", mSystemLog);
        out.putString("feedback.EVENT_LOG", mEventLog);
        out.putStringArrayList("feedback.INSTALLED_PACKAGES", mInstalledPackages);
        out.putStringArrayList("feedback.RUNNING_APPS", mRunningApps);
        out.putBoolean("feedback.GET_SYSTEM_LOG_THREAD_DONE", mGotSystemLogs);
        out.putBoolean("feedback.SEND_PRIVATE_DATA", mSendPrivateData);
        out.putString("feedback.ANR_STACK_TRACES_KEY", mAnrStackTraces);
    }

    protected void onRestoreInstanceState(Bundle in) {
        mReport = in.getParcelable("feedback.REPORT");
        mSystemLog = in.getString("feedback.SYSTEM_LOG");
        mEventLog = in.getString("feedback.EVENT_LOG");
        mInstalledPackages = in.getStringArrayList("feedback.INSTALLED_PACKAGES");
        mRunningApps = in.getStringArrayList("feedback.RUNNING_APPS");
        mGotSystemLogs = in.getBoolean("feedback.GET_SYSTEM_LOG_THREAD_DONE");
        mSendPrivateData = in.getBoolean("feedback.SEND_PRIVATE_DATA");
        mAnrStackTraces = in.getString("feedback.ANR_STACK_TRACES_KEY");
    }

    public void onStart() {
        updateUi();
        // When logs haven't arrived, a fetch starts and a 4000 ms timeout is posted. Whichever
        // reaches onGotSystemLog first wins, and the timeout delivers null logs so that the
        // buttons still become enabled.
        if (!mGotSystemLogs) {
            SystemLogFetcher.fetch();
            // stop waiting for the logs after a timeout
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    onGotSystemLog(null, null);
                }
            }, 4000);
        }
    }

    public void onStop() {
        // Saves the form before another session, or the stopped activity, takes over the views.
        updateReport();
    }

    public void onGotSystemLog(String systemLog, String eventLog) {
        // Later calls, whether real results or timeouts, are ignored.
        if (!mGotSystemLogs) {
            mGotSystemLogs = true;
            mSystemLog = systemLog;
            mEventLog = eventLog;
            // The report is refreshed so that the new logs are included if the checkbox allows it.
            updateReport();
            setButtonsEnabled(true);
        }
    }

    public ExtendedErrorReport getReport() {
        return mReport;
    }
}
