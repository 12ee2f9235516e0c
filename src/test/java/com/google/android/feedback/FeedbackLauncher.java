/*
 * Plays through one crash report by hand. It builds the report from system properties, opens
 * FeedbackActivity with it, taps Accept if the terms appear, waits for the logs and prints the
 * screen's state before and after. Given a description, it types it, taps Send, lists the saved
 * files, runs SendService on the intent Send started and lists what remains. Every property has a
 * default except description and server.
 */
package com.google.android.feedback;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.common.http.UrlRules;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, run on its own: mvn -q test -Dtest=FeedbackLauncher -Dpackage=... -Dexception=...
 * -Dmessage=... [-Ddescription=...] [-Dserver=http://127.0.0.1:PORT/]. It plays the system's part
 * (a crash report for FeedbackActivity, then SendService) and the user's taps, and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackLauncher {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server");
        // The rule swaps the prefix for the server value and keeps the rest, so the upload goes to
        // external/android/submit under that server instead of the default host.
        if (server != null) {
            Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    UrlRules.SETTING, "https://tools.google.com/userfeedback/ rewrite " + server);
        }

        ApplicationErrorReport report = new ApplicationErrorReport();
        report.type = ApplicationErrorReport.TYPE_CRASH;
        report.packageName = System.getProperty("package", "com.example.crashing");
        report.processName = report.packageName;
        report.time = System.currentTimeMillis();
        // An empty CrashInfo is filled in by hand, so no real exception is needed.
        report.crashInfo = new ApplicationErrorReport.CrashInfo();
        report.crashInfo.exceptionClassName =
                System.getProperty("exception", "java.lang.NullPointerException");
        report.crashInfo.exceptionMessage = System.getProperty("message", "");
        report.crashInfo.throwClassName = report.packageName + ".MainActivity";
        report.crashInfo.throwMethodName = "onCreate";
        report.crashInfo.throwFileName = "MainActivity.java";
        report.crashInfo.throwLineNumber = 1;
        // Example with the defaults: "java.lang.NullPointerException: " followed by a line "\tat
        // com.example.crashing.MainActivity.onCreate(MainActivity.java:1)".
        report.crashInfo.stackTrace = report.crashInfo.exceptionClassName + ": "
                + report.crashInfo.exceptionMessage + "\n\tat " + report.crashInfo.throwClassName
                + ".onCreate(MainActivity.java:1)\n";
        Intent intent = new Intent(Intent.ACTION_APP_ERROR)
                .putExtra(Intent.EXTRA_BUG_REPORT, report);

        // Only create and start run here, so the first print shows the state while the logs are
        // being read.
        ActivityController<FeedbackActivity> controller =
                Robolectric.buildActivity(FeedbackActivity.class, intent).create().start();
        FeedbackActivity activity = controller.get();
        print(activity, "while the logs are read");
        // Finishes the lifecycle so the screen is resumed and visible.
        controller.postCreate(null).resume().visible();
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult tos = screen.getNextStartedActivityForResult();
        // null when no terms screen was started for a result.
        if (tos != null) {
            ShowTosActivity terms =
                    Robolectric.buildActivity(ShowTosActivity.class, tos.intent).setup().get();
            System.out.println("terms shown; tapping Accept");
            terms.findViewById(R.id.accept).performClick();
            // Accept set result code 1; passing it back lets the feedback screen go on.
            screen.receiveResult(tos.intent, shadowOf(terms).getResultCode(), null);
        }
        FeedbackActivityTest.waitForLogs();
        print(activity, "after the logs");

        String description = System.getProperty("description");
        // Without a description the run ends here, and nothing is saved or sent.
        if (description == null) {
            return;
        }
        ((EditText) activity.findViewById(R.id.feedback)).setText(description);
        activity.findViewById(R.id.send).performClick();
        File reports = new File(activity.getFilesDir(), "reports");
        System.out.println("saved: " + Arrays.toString(reports.list()) + "; screen closed: "
                + activity.isFinishing());
        // Log output goes to the console from here on, so SendService's warnings about refused or
        // failed files are shown.
        ShadowLog.stream = System.out;
        Intent send = screen.getNextStartedService();
        SendService service = Robolectric.buildService(SendService.class, send)
                .create().startCommand(0, 1).get();
        // Polls every 10 ms with no time limit.
        while (!shadowOf(service).isStoppedBySelf()) {
            Thread.sleep(10);
        }
        // Any file still listed was not accepted with HTTP 200.
        System.out.println("left after sending: " + Arrays.toString(reports.list()));
    }

    /**
     * Prints one line per call: the label, the typed text, the checkbox, the Send and Preview
     * states, and whether the progress view is visible.
     */
    private static void print(FeedbackActivity activity, String when) {
        System.out.println(when + ": label \"" + ((TextView) activity.findViewById(R.id.app_name))
                .getText() + "\", text \"" + ((EditText) activity.findViewById(R.id.feedback))
                .getText() + "\", send system info "
                + ((CheckBox) activity.findViewById(R.id.send_system_info)).isChecked()
                + ", Send enabled " + activity.findViewById(R.id.send).isEnabled()
                + ", Preview enabled " + activity.findViewById(R.id.preview).isEnabled()
                + ", progress shown "
                + (activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE));
    }
}
