/*
 * Hosts a stack of feedback sessions, one per incoming error report, and turns a finished report
 * into a gzip-compressed protocol buffer file for a background service to send. Each new intent
 * pushes a session, and Back pops one; popping the last session finishes the activity. Only the
 * top session drives the shared layout and gets start, stop and click calls, and mStarted decides
 * whether sessions get those calls at all. Sessions call back into sendErrorReport and popSession,
 * and PreviewActivity reads the top session's report through the static getReport. Fetched logs go
 * to every session on the stack.
 */
package com.google.android.feedback;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.common.http.UrlRules;
import com.google.android.feedback.proto.AndroidClientMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;

/**
 * FeedbackActivity lets the user describe a reported error. Some basic
 * system info will also be sent with the report.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener,
        SystemLogFetcher.Listener {

    /**
     * Orders files oldest first by last-modified time, so after sorting, index 0 is the oldest
     * file. deleteOldest and SendService rely on this.
     */
    static final Comparator<File> mCompareByDate = new Comparator<File>() {
        public int compare(File f1, File f2) {
            // Compares explicitly instead of subtracting, because the difference of two long
            // timestamps can't be narrowed to an int without risking its sign; for times 100 and
            // 200 this returns -1, putting the first file earlier.
            return (f1.lastModified() < f2.lastModified() ?
                    -1 : (f1.lastModified() > f2.lastModified() ? 1 : 0));
        }
    };

    /**
     * Static so that the static getReport and isCurrentSession can reach it; onCreate replaces it
     * with an empty stack, so it belongs to the most recently created instance.
     */
    private static Stack<FeedbackSession> mSessionStack;

    /**
     * True between onStart and onStop. Sessions are started or stopped only while this holds, so a
     * session pushed while the activity is hidden is started later by onStart.
     */
    private boolean mStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSessionStack = new Stack<FeedbackSession>();
        // The listener is registered before any session exists; onGotSystemLog does nothing while
        // the stack is empty.
        SystemLogFetcher.setListener(this);
        initContentView();
        showTosOnFirstRun();

        // With saved state the sessions come back in onRestoreInstanceState, so the launching
        // intent is not turned into a second session.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        SystemLogFetcher.setListener(null);
        super.onDestroy();
    }

    private void initContentView() {
        setContentView(R.layout.feedback_activity);

        Button button = (Button) findViewById(R.id.preview);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.send);
        button.setOnClickListener(this);

        View v = findViewById(R.id.privacy_policy);
        v.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The report may be absent from the intent; it is handed to the new session as is.
        ApplicationErrorReport report = intent.getParcelableExtra(Intent.EXTRA_BUG_REPORT);
        pushSession(report);
    }

    public void pushSession(ApplicationErrorReport report) {
        // The previous top session is stopped first, which makes it save its on-screen text before
        // the new session fills the same views.
        if (!mSessionStack.isEmpty()) {
            FeedbackSession top = mSessionStack.peek();
            if (mStarted) {
                top.onStop();
            }
        }

        FeedbackSession newSession = new FeedbackSession(this, report);
        // Pushed before onStart so that the new session passes the isCurrentSession check and may
        // write to the shared views.
        mSessionStack.push(newSession);
        if (mStarted) {
            newSession.onStart();
        }
    }

    public void popSession() {
        if (!mSessionStack.isEmpty()) {
            FeedbackSession oldTop = mSessionStack.pop();
            if (mStarted) {
                oldTop.onStop();
            }
        }

        // An empty stack ends the activity; otherwise the session now revealed is restarted so it
        // redraws its own text and icon.
        if (mSessionStack.isEmpty()) {
            finish();
        } else {
            FeedbackSession top = mSessionStack.peek();
            if (mStarted) {
                top.onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        // Cleared before the top session is stopped; the session's onStop saves the on-screen text
        // into its report.
        mStarted = false;
        super.onStop();

        if (!mSessionStack.isEmpty()) {
            mSessionStack.peek().onStop();
        }
    }

    @Override
    protected void onStart() {
        mStarted = true;
        super.onStart();

        if (!mSessionStack.isEmpty()) {
            mSessionStack.peek().onStart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each session is saved under its position, bottom first, as "feedback.SESSION_BUNDLE0",
        // "feedback.SESSION_BUNDLE1" and so on; a stack of two sessions writes keys 0 and 1.
        int cnt = 0;
        for (FeedbackSession session : mSessionStack) {
            Bundle sessionState = new Bundle();
            session.onSaveInstanceState(sessionState);
            String key = "feedback.SESSION_BUNDLE" + cnt;
            outState.putBundle(key, sessionState);
            cnt++;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int cnt = 0;
        // Reads keys in the order they were written until the first missing number, so the bottom
        // session is pushed first and the former top ends up on top again.
        while (true) {
            String key = "feedback.SESSION_BUNDLE" + cnt;
            if (!savedInstanceState.containsKey(key)) {
                break;
            }

            Bundle sessionState = savedInstanceState.getBundle(key);
            mSessionStack.push(new FeedbackSession(this, sessionState));
            cnt++;
        }

        // onStart runs before this method while the stack is still empty, because onCreate skipped
        // onNewIntent, so the restored top session is started here.
        if (mStarted && !mSessionStack.isEmpty()) {
            mSessionStack.peek().onStart();
        }
    }

    public void onClick(View v) {
        // The privacy-policy link is handled here; the preview and send buttons belong to
        // whichever session is on top.
        if (v.getId() == R.id.privacy_policy) {
            showPrivacyPolicy();
        } else {
            if (!mSessionStack.isEmpty()) {
                mSessionStack.peek().onClick(v);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        // Back always consumes the key and pops a single session; the activity closes only when
        // that session was the last.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popSession();
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /**
     * Called when we've finished fetching the system and/or event logs.
     */
    public void onGotSystemLog(String systemLog, String eventLog) {
        // Every session is told, not just the top one; each session keeps only the first result it
        // receives.
        for (FeedbackSession session : mSessionStack) {
            session.onGotSystemLog(systemLog, eventLog);
        }
    }

    public static ExtendedErrorReport getReport() {
        // Null when no session exists; PreviewActivity finishes in that case.
        return !mSessionStack.isEmpty() ? mSessionStack.peek().getReport() : null;
    }

    public static boolean isCurrentSession(FeedbackSession session) {
        // Identity comparison: sessions use this to decide whether they may write to the shared
        // views.
        return mSessionStack.isEmpty() ? false : mSessionStack.peek() == session;
    }

    private void showPrivacyPolicy() {
        String url = "https://tools.google.com/userfeedback/external/android/privacy-policy.html";
        UrlRules rules = UrlRules.getRules(getContentResolver());
        // The URL is passed through the device's UrlRules; a null rewritten URL means no viewer is
        // started.
        String rewrittenUrl = rules.matchRule(url).apply(url);
        if (rewrittenUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rewrittenUrl));
            startActivity(intent);
        }
    }

    void sendErrorReport(ExtendedErrorReport report) {
        try {
            // Building the proto can throw IllegalArgumentException. On either failure no file is
            // written, the service isn't started and no toast appears; there is only a log entry.
            saveReport(createAndroidBugReportProto(report));
            startService(new Intent(this, SendService.class));
            Toast.makeText(this, R.string.report_being_sent, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("FeedbackActivity", "failed to write bug report", e);
        } catch (IllegalArgumentException e) {
            Log.e("FeedbackActivity", "invalid report", e);
        }
    }

    private File saveReport(ProtoBuf proto) throws IOException {
        File dataDir = new File(getFilesDir(), "reports");
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs()) {
                throw new IOException("failed to create reports directory");
            }
        }
        // The directory is trimmed to three files before the new one is written, so it can hold
        // four files after this call.
        deleteOldest(dataDir, 3);

        // The name combines the current time with the proto's hash, so two reports made in the
        // same millisecond clash only if their hashes also match.
        String name = System.currentTimeMillis() + "." + proto.hashCode();
        // The data goes to a .tmp file and is renamed only after the gzip stream is closed, so a
        // .proto.gz file appears only once its contents are fully written.
        File tmpFile = new File(dataDir, name + ".tmp");
        File reportFile = new File(dataDir, name + ".proto.gz");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmpFile);
            GZIPOutputStream zout = new GZIPOutputStream(out);
            proto.outputTo(zout);
            // Closing the gzip stream writes its trailer and also closes out; the second close in
            // the finally block then has no further effect.
            zout.close();

            if (!tmpFile.renameTo(reportFile)) {
                throw new IOException("failed to rename temporary file");
            }
        } finally {
            // Closes the file if a failure left it open.
            if (out != null) {
                out.close();
            }
            // After a successful rename the temporary file no longer exists; after a failure this
            // removes the partial file.
            tmpFile.delete();
        }

        return reportFile;
    }

    private void showTosOnFirstRun() {
        // The flag lives in this activity's private preferences, so the terms screen keeps
        // appearing until it has been accepted once.
        boolean isTosAccepted = getPreferences(MODE_PRIVATE).getBoolean("tos_accepted", false);
        if (!isTosAccepted) {
            startActivityForResult(new Intent(this, ShowTosActivity.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result code 1 means the terms of service were accepted
        if (resultCode == 1) {
            getPreferences(MODE_PRIVATE).edit()
                    .putBoolean("tos_accepted", true)
                    .commit();
        } else {
            // Any other result, including backing out of the terms screen, closes the feedback
            // activity; the request code isn't checked.
            finish();
        }
    }

    private static void deleteOldest(File dataDir, int max) {
        File[] dataFiles = dataDir.listFiles();
        // Five files with max 3 give chop = 2, so after sorting oldest first the two oldest are
        // deleted; with three files or fewer nothing is removed.
        int chop = dataFiles.length - max;
        if (chop > 0) {
            Arrays.sort(dataFiles, mCompareByDate);
            for (int i = 0; i < chop; i++) {
                dataFiles[i].delete();
            }
        }
    }

    private static ProtoBuf createAndroidBugReportProto(ExtendedErrorReport report)
            throws IllegalArgumentException {
        ProtoBuf result = new ProtoBuf(AndroidClientMessageTypes.ANDROID_BUG_REPORT);
        // Field 1 holds the common data, which is only the trimmed description, and field 2 holds
        // all Android-specific data.
        result.setProtoBuf(1, createCommonDataProto(report));
        result.setProtoBuf(2, createAndroidDataProto(report));
        return result;
    }

    private static ProtoBuf createCommonDataProto(ExtendedErrorReport report) {
        ProtoBuf commonData =
                new ProtoBuf(AndroidClientMessageTypes.COMMON_DATA);
        commonData.setString(2, report.description.trim());
        return commonData;
    }

    private static ProtoBuf createAndroidDataProto(ExtendedErrorReport report) {
        ProtoBuf androidData =
                new ProtoBuf(AndroidClientMessageTypes.ANDROID_DATA);
        androidData.setProtoBuf(1, createSystemDataProto(report));
        androidData.setProtoBuf(2, createPackageDataProto(report));
        androidData.setProtoBuf(3, createBuildDataProto(report));

        // At most one detail block is attached, chosen in this order: crash, then ANR, then
        // battery. A report with none of these still gets system, package and build data.
        if (report.crashInfo != null) {
            androidData.setProtoBuf(4, createCrashDataProto(report));
        } else if (report.anrInfo != null) {
            androidData.setProtoBuf(5, createAnrDataProto(report));
        } else if (report.batteryInfo != null) {
            androidData.setProtoBuf(6, createBatteryDataProto(report));
        } else {
            Log.w("FeedbackActivity", "unknown error report type");
        }
        return androidData;
    }

    private static ProtoBuf createSystemDataProto(ExtendedErrorReport report) {
        ProtoBuf systemData = new ProtoBuf(AndroidClientMessageTypes.SYSTEM_DATA);
        // Logs are set only when present, which requires that the user allowed private data and
        // that real logs, not the timeout, reached the session.
        if (report.eventLog != null) {
            systemData.setString(3, report.eventLog);
        }
        if (report.systemLog != null) {
            systemData.setString(2, report.systemLog);
        }
        systemData.setLong(1, report.time);

        if (report.installedPackages != null) {
            // Each package becomes one repeated entry; when private data is withheld the lists are
            // empty and no entries are added.
            for (String pkg : report.installedPackages) {
                systemData.addString(4, pkg);
            }
        }
        if (report.runningApplications != null) {
            for (String app : report.runningApplications) {
                systemData.addString(5, app);
            }
        }
        return systemData;
    }

    private static ProtoBuf createPackageDataProto(ExtendedErrorReport report) {
        ProtoBuf packageData = new ProtoBuf(AndroidClientMessageTypes.PACKAGE_DATA);
        packageData.setString(1, report.packageName);
        packageData.setString(2, report.installerPackageName);
        packageData.setString(3, report.processName);
        packageData.setInt(4, report.packageVersion);
        packageData.setString(5, report.packageVersionName);
        packageData.setBool(6, report.systemApp);
        return packageData;
    }

    private static ProtoBuf createBuildDataProto(ExtendedErrorReport report) {
        ProtoBuf buildData = new ProtoBuf(AndroidClientMessageTypes.BUILD_DATA);
        buildData.setString(1, report.device);
        buildData.setString(2, report.buildId);
        buildData.setString(3, report.buildType);
        buildData.setString(4, report.model);
        buildData.setString(5, report.product);
        buildData.setInt(6, report.sdk_int);
        buildData.setString(7, report.release);
        buildData.setString(8, report.incremental);
        buildData.setString(9, report.codename);
        buildData.setString(10, report.board);
        buildData.setString(11, report.brand);
        return buildData;
    }

  private static ProtoBuf createCrashDataProto(ExtendedErrorReport report) {
    ProtoBuf crashData = new ProtoBuf(AndroidClientMessageTypes.CRASH_DATA);
    crashData.setString(1, report.crashInfo.exceptionClassName);
    crashData.setString(2, report.crashInfo.exceptionMessage);
    crashData.setString(3, report.crashInfo.throwFileName);
    crashData.setString(5, report.crashInfo.throwClassName);
    crashData.setString(6, report.crashInfo.throwMethodName);
    crashData.setString(7, report.crashInfo.stackTrace);
    crashData.setInt(4, report.crashInfo.throwLineNumber);
    return crashData;
  }

  private static ProtoBuf createAnrDataProto(ExtendedErrorReport report) {
    ProtoBuf anrData = new ProtoBuf(AndroidClientMessageTypes.ANR_DATA);
    // The activity name and the stack traces are optional; cause and info are always set.
    if (report.anrInfo.activity != null) {
      anrData.setString(1, report.anrInfo.activity);
    }
    anrData.setString(2, report.anrInfo.cause);
    anrData.setString(3, report.anrInfo.info);
    if (report.anrStackTraces != null) {
      anrData.setString(4, report.anrStackTraces);
    }
    return anrData;
  }

    private static ProtoBuf createBatteryDataProto(ExtendedErrorReport report) {
        ProtoBuf batteryData = new ProtoBuf(AndroidClientMessageTypes.BATTERY_DATA);
        batteryData.setInt(1, report.batteryInfo.usagePercent);
        batteryData.setLong(2, report.batteryInfo.durationMicros);
        batteryData.setString(3, report.batteryInfo.usageDetails);
        batteryData.setString(4, report.batteryInfo.checkinDetails);
        return batteryData;
    }
}
