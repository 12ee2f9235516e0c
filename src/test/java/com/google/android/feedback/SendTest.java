/*
 * Drives FeedbackActivity through Send and checks the gzip'd report it saves under files/reports.
 * The tests decode that file without a schema and read fields by nested tag numbers. They cover
 * crash, ANR and battery reports, what is withheld when the system-info box is left unticked, and
 * how many older report files are kept. The last test points SendService at a local FeedbackServer
 * through the URL rewrite setting and checks that saved reports are delivered and then removed.
 */
package com.google.android.feedback;

import static com.google.android.feedback.FeedbackActivityTest.LOGS;
import static com.google.android.feedback.FeedbackActivityTest.UNKNOWN;
import static com.google.android.feedback.FeedbackActivityTest.crashReport;
import static com.google.android.feedback.FeedbackActivityTest.open;
import static com.google.android.feedback.FeedbackActivityTest.type;
import static com.google.android.feedback.FeedbackActivityTest.waitForLogs;
import static com.google.android.feedback.FeedbackActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.common.http.UrlRules;
import com.google.protobuf.UnknownFieldSet;
import com.sun.net.httpserver.HttpServer;

import feedbackserver.FeedbackServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Trace file that ANR reports pick up; the tests write it before sending and check its text
     * under tags 2, 5, 4.
     */
    private static final File TRACES = new File("/data/anr/traces.txt");

    @After
    public void removeFiles() throws InterruptedException {
        // Calls waitForLogs before deleting the log and trace files, as send does after opening
        // the activity, so deletion does not overlap that step.
        waitForLogs();
        new File(LOGS, "main").delete();
        TRACES.delete();
    }

    /** Types the description, taps Send and returns the decoded report file. */
    static UnknownFieldSet send(ApplicationErrorReport report, boolean sendSystemInfo)
            throws Exception {
        FeedbackActivity activity = open(report).get();
        waitForLogs();
        // The description has spaces at both ends; the tests expect "it broke", so the saved text
        // is trimmed.
        type(activity, "  it broke  ", sendSystemInfo);
        activity.findViewById(R.id.send).performClick();

        assertEquals("Your report is being sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(SendService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        File[] files = new File(activity.getFilesDir(), "reports").listFiles();
        // Takes the last file in FeedbackActivity.mCompareByDate order as the report just written.
        Arrays.sort(files, FeedbackActivity.mCompareByDate);
        File file = files[files.length - 1];
        // Expects names such as "1234.-56.proto.gz": digits, a dot, a possibly negative number,
        // then ".proto.gz".
        assertTrue(file.getName(), file.getName().matches("\\d+\\.-?\\d+\\.proto\\.gz"));
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return UnknownFieldSet.parseFrom(in.readAllBytes());
        }
    }

    /**
     * Each tag before the last selects the first length-delimited value and parses it as a nested
     * message. For example, field(report, 2, 4, 1) enters tag 2, then tag 4, and returns tag 1. An
     * absent intermediate tag has an empty list, so get(0) throws.
     */
    private static UnknownFieldSet.Field field(UnknownFieldSet message, int... tags)
            throws Exception {
        for (int i = 0; i < tags.length - 1; i++) {
            message = UnknownFieldSet.parseFrom(
                    message.getField(tags[i]).getLengthDelimitedList().get(0));
        }
        return message.getField(tags[tags.length - 1]);
    }

    /**
     * Only the first value is read, decoded as UTF-8.
     */
    private static String string(UnknownFieldSet message, int... tags) throws Exception {
        return field(message, tags).getLengthDelimitedList().get(0).toStringUtf8();
    }

    private static long number(UnknownFieldSet message, int... tags) throws Exception {
        return field(message, tags).getVarintList().get(0);
    }

    /**
     * Turns the crash report into an ANR by clearing crashInfo and setting anrInfo, so only the
     * ANR section is expected.
     */
    private static ApplicationErrorReport anrReport() {
        ApplicationErrorReport anr = crashReport(UNKNOWN);
        anr.type = ApplicationErrorReport.TYPE_ANR;
        anr.crashInfo = null;
        anr.anrInfo = new ApplicationErrorReport.AnrInfo();
        anr.anrInfo.activity = "com.example.unknown/.Main";
        anr.anrInfo.cause = "Input dispatching timed out";
        anr.anrInfo.info = "load: 1.0";
        return anr;
    }

    @Test
    public void sendSavesTheCrashReport() throws Exception {
        write(new File(LOGS, "main"), "main log");
        UnknownFieldSet report = send(crashReport(UNKNOWN), true);
        assertEquals("it broke", string(report, 1, 2));
        assertEquals(1234567L, number(report, 2, 1, 1));
        assertEquals("main log\n", string(report, 2, 1, 2));
        // Tag 4 of the system section carries data only when system info is sent.
        assertFalse(field(report, 2, 1, 4).getLengthDelimitedList().isEmpty());
        assertEquals("com.example.unknown", string(report, 2, 2, 1));
        assertEquals(android.os.Build.MODEL, string(report, 2, 3, 4));
        assertEquals(android.os.Build.VERSION.SDK_INT, number(report, 2, 3, 6));
        assertEquals("java.lang.IllegalStateException", string(report, 2, 4, 1));
        assertEquals("boom", string(report, 2, 4, 2));
        assertTrue(field(report, 2, 4, 4).getVarintList().get(0) > 0);
        // A crash report has no ANR section.
        assertTrue(field(report, 2, 5).getLengthDelimitedList().isEmpty());
    }

    @Test
    public void untickedBoxWithholdsPrivateData() throws Exception {
        write(new File(LOGS, "main"), "main log");
        write(TRACES, "traces\n");
        UnknownFieldSet report = send(anrReport(), false);
        assertEquals("it broke", string(report, 1, 2));
        // With the box unticked, tags 2 to 5 of the system section serialize to zero bytes,
        // meaning none is present, even though the main log exists.
        for (int tag = 2; tag <= 5; tag++) {
            assertEquals(0, field(report, 2, 1, tag).getSerializedSize(tag));
        }
        // The trace text is withheld too, although TRACES was written.
        assertEquals(0, field(report, 2, 5, 4).getSerializedSize(4));
    }

    @Test
    public void anrAndBatteryReportsCarryTheirData() throws Exception {
        write(TRACES, "trace line 1\ntrace line 2");
        UnknownFieldSet report = send(anrReport(), true);
        assertEquals("com.example.unknown/.Main", string(report, 2, 5, 1));
        assertEquals("Input dispatching timed out", string(report, 2, 5, 2));
        assertEquals("load: 1.0", string(report, 2, 5, 3));
        // A newline is added after the last trace line.
        assertEquals("trace line 1\ntrace line 2\n", string(report, 2, 5, 4));
        assertTrue(field(report, 2, 4).getLengthDelimitedList().isEmpty());

        ApplicationErrorReport battery = crashReport(UNKNOWN);
        battery.type = ApplicationErrorReport.TYPE_BATTERY;
        battery.crashInfo = null;
        battery.batteryInfo = new ApplicationErrorReport.BatteryInfo();
        battery.batteryInfo.usagePercent = 42;
        // 5000000000 exceeds the int range, so this checks that the full long survives as a
        // varint.
        battery.batteryInfo.durationMicros = 5000000000L;
        battery.batteryInfo.usageDetails = "wakelocks";
        battery.batteryInfo.checkinDetails = "checkin";
        report = send(battery, true);
        assertEquals(42, number(report, 2, 6, 1));
        assertEquals(5000000000L, number(report, 2, 6, 2));
        assertEquals("wakelocks", string(report, 2, 6, 3));
        assertEquals("checkin", string(report, 2, 6, 4));
    }

    @Test
    public void atMostThreeOlderReportsAreKept() throws Exception {
        // Four old reports get modification times of 1 to 4 seconds. After one send, four files
        // remain: the three newest old ones plus the new report, and "1.1.proto.gz", the oldest,
        // is gone.
        File reports = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reports");
        for (int i = 1; i <= 4; i++) {
            write(new File(reports, i + ".1.proto.gz"), "old");
            new File(reports, i + ".1.proto.gz").setLastModified(i * 1000L);
        }
        send(crashReport(UNKNOWN), true);
        List<String> left = Arrays.asList(reports.list());
        assertEquals(4, left.size());
        assertFalse(left.contains("1.1.proto.gz"));
    }

    @Test
    public void sendServiceDeliversSavedReports() throws Exception {
        File received = Files.createTempDirectory("received").toFile();
        // Port 0 lets the server take any free loopback port.
        HttpServer server = FeedbackServer.start(0, received);
        FeedbackActivity activity = open(crashReport(UNKNOWN)).get();
        Settings.Global.putString(activity.getContentResolver(), UrlRules.SETTING,
                "https://tools.google.com/ rewrite http://127.0.0.1:"
                        + server.getAddress().getPort() + "/");
        send(crashReport("com.example.first"), true);
        send(crashReport("com.example.second"), true);
        File reports = new File(activity.getFilesDir(), "reports");

        // With the server down the reports stay.
        server.stop(0);
        runSendService();
        assertEquals(2, reports.list().length);

        // Restarts on the same port so the rewrite rule still points at the server.
        server = FeedbackServer.start(server.getAddress().getPort(), received);
        runSendService();
        server.stop(0);
        assertEquals(0, reports.list().length);
        assertEquals(2, received.list().length);
        // The received folder starts empty and FeedbackServer numbers files from its count, so the
        // first stored report is "report-1.proto".
        UnknownFieldSet report = UnknownFieldSet.parseFrom(
                Files.readAllBytes(new File(received, "report-1.proto").toPath()));
        assertEquals("it broke", string(report, 1, 2));
    }

    /**
     * Starts SendService once and polls every 5 ms until it stops itself, failing after 1000 polls
     * (about 5 seconds).
     */
    private static void runSendService() throws InterruptedException {
        SendService service = Robolectric.buildService(SendService.class, new Intent())
                .create().startCommand(0, 1).get();
        for (int i = 0; !shadowOf(service).isStoppedBySelf(); i++) {
            assertTrue("SendService still running", i < 1000);
            Thread.sleep(5);
        }
    }
}
