/*
 * Each start works out the upload address, then posts every .proto.gz file from files/reports to
 * it, one connection per file, in the order FeedbackActivity.mCompareByDate gives. Only an HTTP
 * 200 deletes a file; any other status, or an IOException, logs a warning and moves on to the next
 * file.
 */
package com.google.android.feedback;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.common.http.UrlRules;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Delivers the reports that FeedbackActivity saved in files/reports, oldest first. A report the
 * server accepted is deleted; the others wait for the next start. Stops itself when done.
 */
public class SendService extends IntentService {

    public SendService() {
        super("SendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = "https://tools.google.com/userfeedback/external/android/submit";
        // The device's URL rules may rewrite the address, or block it (null).
        url = UrlRules.getRules(getContentResolver()).matchRule(url).apply(url);
        File[] files = new File(getFilesDir(), "reports").listFiles();
        // If the address is blocked or the reports directory is missing (listFiles then gives
        // null), nothing is sent and every file is kept.
        if (url == null || files == null) {
            return;
        }
        Arrays.sort(files, FeedbackActivity.mCompareByDate);
        for (File file : files) {
            if (!file.getName().endsWith(".proto.gz")) {
                continue;
            }
            try {
                if (post(url, file) == HttpURLConnection.HTTP_OK) {
                    file.delete();
                } else {
                    Log.w("SendService", "server refused " + file.getName());
                }
            } catch (IOException e) {
                Log.w("SendService", "failed to send " + file.getName(), e);
            }
        }
    }

    private static int post(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            // The file's bytes go out unchanged; these headers declare them to be gzip-encoded
            // protobuf.
            conn.setRequestProperty("Content-Encoding", "gzip");
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = conn.getOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // Closing the output ends the request body before the status is requested.
                out.close();
            } finally {
                in.close();
            }
            // Blocks for the server's reply; a network failure throws IOException, which
            // onHandleIntent logs.
            return conn.getResponseCode();
        } finally {
            // Runs even when sending fails, so each file's connection is released.
            conn.disconnect();
        }
    }
}
