package com.google.android.feedback;

import android.os.Handler;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helper class to fetch the system log as a string.
 */
public abstract class SystemLogFetcher {
  
  public interface Listener {
    /**
     * Either log may be null if its command failed.
     */
    public void onGotSystemLog(String systemLog, String eventLog);
  }
  
  static class FetcherThread extends Thread {
    
    private static final String[] SYSTEM_LOG_COMMAND =
        {"logcat", "-d", "-v", "time"};
    
    private static final String[] EVENT_LOG_COMMAND =
        {"logcat", "-d", "-b", "events", "-v", "time"};
    
    @Override
    public void run() {
      String systemLog = null, eventLog = null;
      try {
        systemLog = shortenLog(runCommand(SYSTEM_LOG_COMMAND));
        eventLog = shortenLog(runCommand(EVENT_LOG_COMMAND));
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Always report something. Partial result is better than no result.
        SystemLogFetcher.reportResult(systemLog, eventLog);
        // Lets the next fetch() start a new thread.
        mFetcherThread = null;
      }
    }
    
    private String shortenLog(String log) {
      // Only keep the last 200KB of the log.
      if (log != null && log.length() > 204800) {
        // Keeps the newest part; a 300000-char log, for example, is cut to start at index 95200.
        log = log.substring(
            log.length() - 204800, log.length());
      }
      return log;
    }

    private String runCommand(String[] command)
        throws IOException {
      Runtime runtime = Runtime.getRuntime();
      InputStream input = null;
      String result = null;
      try {
        mLogcatProcess = runtime.exec(command);
        input = mLogcatProcess.getInputStream();
        InputStreamReader inputReader = new InputStreamReader(input);
        BufferedReader bufferedReader = new BufferedReader(inputReader);
        String line = null;
        StringBuffer buffer = new StringBuffer();
        while ((line = bufferedReader.readLine()) != null) {
          buffer.append(line);
          buffer.append("\n");
        }
        result = buffer.toString();
      } finally {
        // Close the stream and forget the process.
        if (input != null) {
          input.close();
        }
        mLogcatProcess = null;
      }     
      return result;
    }
    
  }
  
  private static final Runnable KILL_LOGCAT_RUNNABLE = new Runnable() {
    @Override
    public void run() {
      killLogcat();
    }
  };
  
  /**
   * With no looper given, this Handler uses the looper of the thread that first loads this class,
   * so timeouts and listener callbacks run there.
   */
  private static Handler mHandler = new Handler();
  
  static volatile Process mLogcatProcess;
  
  static Listener mListener;
  
  static volatile FetcherThread mFetcherThread;
  
  public static void setListener(Listener listener) {
    mListener = listener;
  }

  public static synchronized void fetch() {
    // A fetch() while one is running does nothing.
    if (mFetcherThread == null) {
      mFetcherThread = new FetcherThread();
      mFetcherThread.start();

      // Kill logcat if it is still running after 15 seconds.
      mHandler.postDelayed(KILL_LOGCAT_RUNNABLE, 15000L);
    }
  }

  /**
   * Kills the running logcat process, if any. The fetcher thread then reports
   * whatever output it has read so far (partial output is better than no
   * output).
   */
  static void killLogcat() {
    // Read the volatile field once, since the fetcher thread may set it to null between the check
    // and destroy().
    Process process = mLogcatProcess;
    if (process != null) {
      process.destroy();
    }
  }
  
  /**
   * Cancelling the timeout here keeps it from later killing a logcat started by a subsequent
   * fetch().
   */
  static void reportResult(final String systemLog, final String eventLog) {
    // Need to post this on the UI thread.
    mHandler.removeCallbacks(KILL_LOGCAT_RUNNABLE);
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (mListener != null) {
          mListener.onGotSystemLog(systemLog, eventLog);
        }
      }
    });
  }
}
