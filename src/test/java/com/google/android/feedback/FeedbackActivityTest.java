/*
 * Drives FeedbackActivity under Robolectric through ACTION_APP_ERROR intents and checks its form,
 * log loading, terms prompt, report stack, privacy link and preview. Logs come from the files main
 * and events in the LOGCAT_DIR directory; they are written before a screen is built and deleted
 * after each test. build stops after start so the waiting state can be seen, while open first
 * marks the terms accepted and then runs the full setup. waitForLogs must run before any assertion
 * on something the logs decide.
 */
package com.google.android.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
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
    /**
     * System.getenv gives null when LOGCAT_DIR is unset, and new File(null) throws, so no test can
     * run without it.
     */
    static final File LOGS = new File(System.getenv("LOGCAT_DIR"));
    /**
     * This package is not installed in the test app, so the screen falls back to "Unknown
     * application" and the default icon.
     */
    static final String UNKNOWN = "com.example.unknown";

    @After
    public void removeLogs() throws InterruptedException {
        // Waiting first means no fetch from this test is still reading the files when they are
        // deleted.
        waitForLogs();
        new File(LOGS, "main").delete();
        new File(LOGS, "events").delete();
    }

    static ApplicationErrorReport crashReport(String packageName) {
        ApplicationErrorReport report = new ApplicationErrorReport();
        report.type = ApplicationErrorReport.TYPE_CRASH;
        report.packageName = packageName;
        report.time = 1234567L;
        // Built from a real exception, so exceptionClassName is java.lang.IllegalStateException,
        // as the preview test expects.
        report.crashInfo = new ApplicationErrorReport.CrashInfo(new IllegalStateException("boom"));
        return report;
    }

    static Intent intentFor(ApplicationErrorReport report) {
        return new Intent(Intent.ACTION_APP_ERROR).putExtra(Intent.EXTRA_BUG_REPORT, report);
    }

    /** Builds the screen for a report, created and started only: the logs are not in yet. */
    static ActivityController<FeedbackActivity> build(ApplicationErrorReport report) {
        return Robolectric.buildActivity(FeedbackActivity.class, intentFor(report)).create().start();
    }

    /** Opens a report with the terms already accepted. */
    static ActivityController<FeedbackActivity> open(ApplicationErrorReport report) {
        // commit writes at once, so the activity built below already sees the terms as accepted.
        RuntimeEnvironment.getApplication().getSharedPreferences("FeedbackActivity", 0).edit()
                .putBoolean("tos_accepted", true).commit();
        // setup runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(FeedbackActivity.class, intentFor(report)).setup();
    }

    static void waitForLogs() throws InterruptedException {
        // Polls every 5 ms for at most 1000 rounds, about 5 seconds, before failing.
        for (int i = 0; SystemLogFetcher.mFetcherThread != null; i++) {
            assertTrue("logs still being read", i < 1000);
            Thread.sleep(5);
        }
        // Then runs the main thread's queued tasks, so work posted there when the fetch ended is
        // applied before the caller asserts.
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

    static void type(Activity activity, String description, boolean sendSystemInfo) {
        ((TextView) activity.findViewById(R.id.feedback)).setText(description);
        ((CheckBox) activity.findViewById(R.id.send_system_info)).setChecked(sendSystemInfo);
    }

    static boolean ticked(Activity activity) {
        return ((CheckBox) activity.findViewById(R.id.send_system_info)).isChecked();
    }

    static void back(Activity activity) {
        // Back goes through onKeyDown, where the activity shows the earlier report if there is
        // one, as reportsStackAndRecreationBringsThemBack checks.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void mkfifo(File file) throws Exception {
        // Needs the mkfifo command on the host; a reader that opens the FIFO blocks until a writer
        // opens it.
        assertEquals(0, Runtime.getRuntime().exec(new String[] {"mkfifo", file.getPath()}).waitFor());
    }

    @Test
    public void opensReportWithButtonsDisabledUntilLogsArrive() throws Exception {
        write(new File(LOGS, "main"), "main log");
        FeedbackActivity activity = build(crashReport(UNKNOWN)).get();
        assertEquals("Unknown application", text(activity, R.id.app_name));
        assertEquals(R.drawable.icon, shadowOf(((ImageView) activity.findViewById(R.id.app_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals("", text(activity, R.id.feedback));
        assertTrue(ticked(activity));
        // The first pass checks the state before the logs arrive, and the second checks it after
        // the waitForLogs at the end of the first pass.
        for (boolean logsIn : new boolean[] {false, true}) {
            assertEquals(logsIn, activity.findViewById(R.id.send).isEnabled());
            assertEquals(logsIn, activity.findViewById(R.id.preview).isEnabled());
            assertEquals(logsIn, activity.findViewById(R.id.app_icon).getVisibility() == View.VISIBLE);
            assertEquals(logsIn, activity.findViewById(R.id.progress).getVisibility() == View.GONE);
            waitForLogs();
        }
        // The file's text comes back with a trailing newline.
        assertEquals("main log\n", FeedbackActivity.getReport().systemLog);

        // An installed package shows its own label.
        activity = open(crashReport(activity.getPackageName())).get();
        assertEquals("Feedback", text(activity, R.id.app_name));
        waitForLogs();
    }

    @Test
    public void withoutLogsButtonsAreEnabledAfterFourSecondsAndLogcatKilledAtFifteen()
            throws Exception {
        // A FIFO that nobody writes keeps logcat from finishing.
        mkfifo(new File(LOGS, "main"));
        FeedbackActivity activity = build(crashReport(UNKNOWN)).get();
        // The timeout can only kill a logcat that has started.
        while (SystemLogFetcher.mLogcatProcess == null) {
            Thread.sleep(5);
        }
        // idleFor moves the looper's clock forward: at 3999 ms Send is still disabled, and the
        // next 1 ms reaches 4000, which enables it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertFalse(activity.findViewById(R.id.send).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.findViewById(R.id.send).isEnabled());
        // Another 11 seconds reach 15000 ms, when logcat is killed; since nothing was read,
        // systemLog stays null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitForLogs();
        assertNull(FeedbackActivity.getReport().systemLog);
    }

    @Test
    public void newestLogsReachEveryOpenReport() throws Exception {
        File main = new File(LOGS, "main");
        mkfifo(main);
        write(new File(LOGS, "events"), "event");
        ActivityController<FeedbackActivity> controller = build(crashReport("com.example.first"));
        // A second report arrives while the first fetch is still waiting on the FIFO.
        controller.newIntent(intentFor(crashReport(UNKNOWN)));
        // logcat waits for the FIFO until now.
        String log = "oldest\n" + ("y".repeat(99) + "\n").repeat(2100);
        // The log is 7 characters for "oldest\n" plus 2100 lines of 100 characters, 210007 in all,
        // which is more than the 204800 kept.
        write(main, log);
        waitForLogs();
        // 204800 characters are exactly the last 2048 lines, so the cut drops "oldest" and 52
        // whole lines.
        String newest = log.substring(log.length() - 204800);
        assertEquals(newest, FeedbackActivity.getReport().systemLog);
        assertEquals("event\n", FeedbackActivity.getReport().eventLog);
        // Back pops to the first report, and its preview shows that it received the same newest
        // log.
        back(controller.get());
        controller.get().findViewById(R.id.preview).performClick();
        assertEquals(newest, FeedbackActivity.getReport().systemLog);
    }

    @Test
    public void termsAreShownUntilAccepted() {
        // 0 stands for Back. Decline and Back both finish the screen and leave the terms
        // unaccepted, so the next pass shows them again; only accept keeps the screen open.
        for (int button : new int[] {R.id.decline, 0, R.id.accept}) {
            FeedbackActivity activity = build(crashReport(UNKNOWN)).get();
            ShadowActivity.IntentForResult tos =
                    shadowOf(activity).getNextStartedActivityForResult();
            ShowTosActivity terms =
                    Robolectric.buildActivity(ShowTosActivity.class, tos.intent).setup().get();
            if (button == 0) {
                terms.onBackPressed();
            } else {
                terms.findViewById(button).performClick();
            }
            // Hands the terms screen's result code back to the feedback screen, as the system
            // would.
            shadowOf(activity).receiveResult(tos.intent, shadowOf(terms).getResultCode(), null);
            assertEquals(button != R.id.accept, activity.isFinishing());
        }
        // Remembered: the next report shows no terms.
        FeedbackActivity activity = build(crashReport(UNKNOWN)).get();
        // null means no activity was started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void reportsStackAndRecreationBringsThemBack() throws Exception {
        write(new File(LOGS, "main"), "log");
        ActivityController<FeedbackActivity> controller = open(crashReport(UNKNOWN));
        waitForLogs();
        type(controller.get(), "first", true);
        // The second report goes on top with an empty form; the first keeps its text and checkbox.
        controller.newIntent(intentFor(crashReport(controller.get().getPackageName())));
        assertEquals("Feedback", text(controller.get(), R.id.app_name));
        assertEquals("", text(controller.get(), R.id.feedback));
        type(controller.get(), "second", false);

        // recreate runs the save-and-restore path, and both reports must come back with their form
        // state.
        FeedbackActivity activity = controller.recreate().get();
        assertEquals("second", text(activity, R.id.feedback));
        assertFalse(ticked(activity));
        back(activity);
        // With two reports open, Back shows the first one instead of finishing.
        assertFalse(activity.isFinishing());
        assertEquals("Unknown application", text(activity, R.id.app_name));
        assertEquals("first", text(activity, R.id.feedback));
        assertTrue(ticked(activity));
        assertTrue(activity.findViewById(R.id.send).isEnabled());

        // The report survives a real Parcel with all of its fields.
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name, so readParcelable below finds
        // ExtendedErrorReport.CREATOR.
        parcel.writeParcelable(FeedbackActivity.getReport(), 0);
        parcel.setDataPosition(0);
        ExtendedErrorReport copy =
                parcel.readParcelable(getClass().getClassLoader(), ExtendedErrorReport.class);
        assertEquals("first", copy.description);
        assertEquals("log\n", copy.systemLog);
        assertEquals(FeedbackActivity.getReport().crashInfo.stackTrace, copy.crashInfo.stackTrace);
        Parcel again = Parcel.obtain();
        again.writeParcelable(copy, 0);
        // Equal bytes after a second write show that each field was read back into the same place
        // it was written from.
        assertArrayEquals(parcel.marshall(), again.marshall());
        back(activity);
        // Back on the only report left finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyLinkFollowsTheUrlRules() {
        FeedbackActivity activity = open(crashReport(UNKNOWN)).get();
        String path = "userfeedback/external/android/privacy-policy.html";
        // Each case pairs a URL rules setting with the expected address: no rule keeps the
        // default, a rewrite swaps the matching prefix, and block starts nothing.
        String[][] cases = {{null, "https://tools.google.com/" + path},
                {"https://tools.google.com/ rewrite http://127.0.0.1:9/", "http://127.0.0.1:9/" + path},
                {"https:// block", null}};
        for (String[] c : cases) {
            Settings.Global.putString(activity.getContentResolver(), UrlRules.SETTING, c[0]);
            activity.findViewById(R.id.privacy_policy).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity gives null when nothing was started, as in the block case.
            assertEquals(c[1], intent == null ? null : intent.getDataString());
        }
    }

    @Test
    public void previewListsWhatSendWouldSend() throws Exception {
        // 500 characters, far more than the 80 that a preview row shows.
        write(new File(LOGS, "main"), "x".repeat(500));
        FeedbackActivity activity = open(crashReport(UNKNOWN)).get();
        waitForLogs();
        for (boolean sendSystemInfo : new boolean[] {true, false}) {
            type(activity, "typed", sendSystemInfo);
            activity.findViewById(R.id.preview).performClick();
            // Opens the preview with the intent that the Preview button started.
            ListView list = Robolectric.buildActivity(PreviewActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get().getListView();
            String rows = "";
            for (int i = 0; i < list.getCount(); i++) {
                // A null convertView makes the adapter inflate a fresh row.
                View row = list.getAdapter().getView(i, null, list);
                rows += ((TextView) row.findViewById(android.R.id.text1)).getText() + "="
                        + ((TextView) row.findViewById(android.R.id.text2)).getText() + ";";
            }
            assertTrue(rows, rows.startsWith("description=typed;"));
            assertTrue(rows, rows.contains(";exceptionClassName=java.lang.IllegalStateException;"));
            // Unticking the box leaves the system log and the installed packages out.
            assertEquals(rows, sendSystemInfo, rows.contains(";systemLog=" + "x".repeat(80) + "\u2026;"));
            assertEquals(rows, sendSystemInfo, rows.contains(";installedPackages="));
            if (sendSystemInfo) {
                // A click shows the whole log.
                shadowOf(list).performItemClick(2);
                // The dialog holds the whole log with its trailing newline, not the 81-character
                // text of the row.
                assertEquals("x".repeat(500) + "\n",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
        }
        // With no report open, Preview closes.
        back(activity);
        assertTrue(Robolectric.buildActivity(PreviewActivity.class).setup().get().isFinishing());
    }
}
