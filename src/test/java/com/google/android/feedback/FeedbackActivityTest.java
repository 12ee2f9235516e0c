package com.google.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.common.http.UrlRules;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    static final File LOGS = new File(System.getenv("LOGCAT_DIR"));

    @After
    public void removeLogs() {
        new File(LOGS, "main").delete();
        new File(LOGS, "events").delete();
    }

    static ApplicationErrorReport crashReport(String packageName) {
        ApplicationErrorReport report = new ApplicationErrorReport();
        report.type = ApplicationErrorReport.TYPE_CRASH;
        report.packageName = packageName;
        report.processName = packageName;
        report.time = 1234567L;
        report.crashInfo = new ApplicationErrorReport.CrashInfo(new IllegalStateException("boom"));
        return report;
    }

    static Intent intentFor(ApplicationErrorReport report) {
        return new Intent(Intent.ACTION_APP_ERROR).putExtra(Intent.EXTRA_BUG_REPORT, report);
    }

    /** Opens a report with the terms already accepted. */
    static ActivityController<FeedbackActivity> open(ApplicationErrorReport report) {
        RuntimeEnvironment.getApplication().getSharedPreferences("FeedbackActivity", 0).edit()
                .putBoolean("tos_accepted", true).commit();
        return Robolectric.buildActivity(FeedbackActivity.class, intentFor(report)).setup();
    }

    static void waitForLogs() throws InterruptedException {
        for (int i = 0; SystemLogFetcher.mFetcherThread != null; i++) {
            assertTrue("logs still being read", i < 1000);
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, String description) {
        ((EditText) activity.findViewById(R.id.feedback)).setText(description);
    }

    static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensReportWithButtonsDisabledUntilLogsArrive() throws Exception {
        write(new File(LOGS, "main"), "main log\n");
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(
                FeedbackActivity.class, intentFor(crashReport("com.example.unknown")));
        FeedbackActivity activity = controller.create().start().get();
        assertEquals("Unknown application", text(activity, R.id.app_name));
        assertEquals(R.drawable.icon, shadowOf(((android.widget.ImageView) activity
                .findViewById(R.id.app_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("", text(activity, R.id.feedback));
        assertTrue(((CheckBox) activity.findViewById(R.id.send_system_info)).isChecked());
        assertFalse(activity.findViewById(R.id.send).isEnabled());
        assertFalse(activity.findViewById(R.id.preview).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_icon).getVisibility());

        waitForLogs();
        assertTrue(activity.findViewById(R.id.send).isEnabled());
        assertTrue(activity.findViewById(R.id.preview).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_icon).getVisibility());
        assertEquals("main log\n", FeedbackActivity.getReport().systemLog);

        // An installed package shows its own label.
        activity = open(crashReport(activity.getPackageName())).get();
        assertEquals("Feedback", text(activity, R.id.app_name));
        waitForLogs();
    }

    @Test
    public void buttonsAreEnabledAfterFourSecondsWithoutLogs() throws Exception {
        // A FIFO that nobody writes keeps logcat from finishing.
        mkfifo(new File(LOGS, "main"));
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                intentFor(crashReport("com.example.unknown"))).create().start().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertFalse(activity.findViewById(R.id.send).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.findViewById(R.id.send).isEnabled());
        assertNull(FeedbackActivity.getReport().systemLog);

        // The logs that come after the timeout are ignored; logcat is killed at 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitForLogs();
        assertNull(FeedbackActivity.getReport().systemLog);
    }

    static void mkfifo(File file) throws Exception {
        assertEquals(0, Runtime.getRuntime().exec(new String[] {"mkfifo", file.getPath()}).waitFor());
    }

    @Test
    public void newestLogsReachEveryOpenReport() throws Exception {
        File main = new File(LOGS, "main");
        mkfifo(main);
        write(new File(LOGS, "events"), "event\n");
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(
                FeedbackActivity.class, intentFor(crashReport("com.example.first"))).create().start();
        controller.newIntent(intentFor(crashReport("com.example.second")));
        // logcat waits for the FIFO until now.
        String log = "oldest\n" + ("y".repeat(99) + "\n").repeat(2100);
        write(main, log);
        waitForLogs();
        String newest = log.substring(log.length() - 204800);
        assertEquals(newest, FeedbackActivity.getReport().systemLog);
        assertEquals("event\n", FeedbackActivity.getReport().eventLog);
        back(controller.get());
        controller.get().findViewById(R.id.preview).performClick();
        assertEquals(newest, FeedbackActivity.getReport().systemLog);
    }

    @Test
    public void termsAreShownUntilAccepted() {
        for (int button : new int[] {R.id.accept, R.id.decline, 0}) {
            FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                    intentFor(crashReport("com.example.unknown"))).setup().get();
            ShadowActivity.IntentForResult tos =
                    shadowOf(activity).getNextStartedActivityForResult();
            ShowTosActivity terms =
                    Robolectric.buildActivity(ShowTosActivity.class, tos.intent).setup().get();
            if (button == 0) {
                terms.onBackPressed();
            } else {
                terms.findViewById(button).performClick();
            }
            assertTrue(terms.isFinishing());
            shadowOf(activity).receiveResult(tos.intent, shadowOf(terms).getResultCode(), null);
            assertEquals(button != R.id.accept, activity.isFinishing());
            if (button == R.id.accept) {
                // Remembered: the next report shows no terms.
                activity = Robolectric.buildActivity(FeedbackActivity.class,
                        intentFor(crashReport("com.example.unknown"))).setup().get();
                assertNull(shadowOf(activity).getNextStartedActivityForResult());
                activity.getSharedPreferences("FeedbackActivity", 0).edit().clear().commit();
            }
        }
    }

    @Test
    public void reportsAreStackedAndBackDropsTheTopOne() throws Exception {
        ActivityController<FeedbackActivity> controller = open(crashReport("com.example.first"));
        FeedbackActivity activity = controller.get();
        type(activity, "first");
        controller.newIntent(intentFor(crashReport(activity.getPackageName())));
        assertEquals("Feedback", text(activity, R.id.app_name));
        assertEquals("", text(activity, R.id.feedback));
        type(activity, "second");
        waitForLogs();

        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals("Unknown application", text(activity, R.id.app_name));
        assertEquals("first", text(activity, R.id.feedback));
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresEveryReportInOrder() throws Exception {
        write(new File(LOGS, "main"), "saved log\n");
        ActivityController<FeedbackActivity> controller = open(crashReport("com.example.first"));
        type(controller.get(), "first");
        controller.newIntent(intentFor(crashReport(controller.get().getPackageName())));
        waitForLogs();
        type(controller.get(), "second");
        ((CheckBox) controller.get().findViewById(R.id.send_system_info)).setChecked(false);

        FeedbackActivity activity = controller.recreate().get();
        assertEquals("second", text(activity, R.id.feedback));
        assertFalse(((CheckBox) activity.findViewById(R.id.send_system_info)).isChecked());
        assertTrue(activity.findViewById(R.id.send).isEnabled());
        back(activity);
        assertEquals("first", text(activity, R.id.feedback));
        assertTrue(((CheckBox) activity.findViewById(R.id.send_system_info)).isChecked());
        assertEquals("saved log\n", FeedbackActivity.getReport().systemLog);

        // The report survives a real Parcel with all of its fields.
        ExtendedErrorReport report = FeedbackActivity.getReport();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(report, 0);
        parcel.setDataPosition(0);
        ExtendedErrorReport copy =
                parcel.readParcelable(getClass().getClassLoader(), ExtendedErrorReport.class);
        assertEquals(report.description, copy.description);
        assertEquals(report.systemLog, copy.systemLog);
        assertEquals(report.installedPackages, copy.installedPackages);
        assertEquals(report.runningApplications, copy.runningApplications);
        assertEquals(report.model, copy.model);
        assertEquals(report.sdk_int, copy.sdk_int);
        assertEquals(report.time, copy.time);
        assertEquals(report.crashInfo.stackTrace, copy.crashInfo.stackTrace);
    }

    @Test
    public void privacyLinkFollowsTheUrlRules() {
        FeedbackActivity activity = open(crashReport("com.example.unknown")).get();
        String[] rules = {null, "https://tools.google.com/ rewrite http://127.0.0.1:9/", "https:// block"};
        String[] opened = {"https://tools.google.com/userfeedback/external/android/privacy-policy.html",
                "http://127.0.0.1:9/userfeedback/external/android/privacy-policy.html", null};
        for (int i = 0; i < rules.length; i++) {
            Settings.Global.putString(activity.getContentResolver(), UrlRules.SETTING, rules[i]);
            activity.findViewById(R.id.privacy_policy).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(opened[i], intent == null ? null : intent.getDataString());
        }
    }

    @Test
    public void previewListsWhatSendWouldSend() throws Exception {
        write(new File(LOGS, "main"), "x".repeat(500));
        FeedbackActivity activity = open(crashReport("com.example.unknown")).get();
        waitForLogs();
        for (boolean sendSystemInfo : new boolean[] {true, false}) {
            type(activity, "typed text");
            ((CheckBox) activity.findViewById(R.id.send_system_info)).setChecked(sendSystemInfo);
            activity.findViewById(R.id.preview).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            PreviewActivity preview =
                    Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
            ListView list = preview.getListView();
            String rows = "";
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                rows += ((TextView) row.findViewById(android.R.id.text1)).getText() + "="
                        + ((TextView) row.findViewById(android.R.id.text2)).getText() + ";";
            }
            assertTrue(rows, rows.contains("description=typed text;"));
            assertTrue(rows, rows.contains("exceptionClassName=java.lang.IllegalStateException;"));
            assertEquals(rows, sendSystemInfo, rows.contains("systemLog=" + "x".repeat(80) + "\u2026;"));
            assertEquals(rows, sendSystemInfo, rows.contains("installedPackages="));
            if (sendSystemInfo) {
                // A click shows the whole log.
                int position = rows.substring(0, rows.indexOf("systemLog=")).split(";").length;
                shadowOf(list).performItemClick(position);
                assertEquals("x".repeat(500) + "\n",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
            preview.finish();
        }
        // With no report open, Preview closes.
        back(activity);
        assertTrue(Robolectric.buildActivity(PreviewActivity.class).setup().get().isFinishing());
    }
}
