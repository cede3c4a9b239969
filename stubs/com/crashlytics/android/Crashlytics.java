package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (com.crashlytics.sdk.android, discontinued, cannot be had). It sends
 * nothing: keys, log lines and exceptions are logged and kept in memory. As with the real kit,
 * calls made before Fabric.with are dropped.
 */
public class Crashlytics extends Kit {
  private static final String TAG = "Crashlytics";
  private static final Map<String, String> keys = new HashMap<>();
  private static final List<String> logs = new ArrayList<>();
  private static final List<Throwable> exceptions = new ArrayList<>();

  public static synchronized void logException(Throwable throwable) {
    if (ready("logException")) {
      Log.w(TAG, "logException", throwable);
      exceptions.add(throwable);
    }
  }

  public static synchronized void log(String msg) {
    if (ready("log")) {
      Log.d(TAG, msg);
      logs.add(msg);
    }
  }

  public static synchronized void setString(String key, String value) {
    if (ready("setString")) {
      keys.put(key, value);
    }
  }

  private static boolean ready(String method) {
    // Only checks that Fabric.with has run, not that a Crashlytics kit was passed to it, which the
    // real kit needs before it accepts calls.
    if (!Fabric.isInitialized()) {
      Log.w(TAG, "Crashlytics must be initialized by calling Fabric.with(Context) prior to calling " + method);
      return false;
    }
    return true;
  }

  /**
   * Stand-in only: the keys set so far.
   */
  public static synchronized Map<String, String> getKeys() {
    return new HashMap<>(keys);
  }

  /**
   * Stand-in only: the log lines so far.
   */
  public static synchronized List<String> getLogs() {
    return new ArrayList<>(logs);
  }

  /**
   * Stand-in only: the exceptions logged so far.
   */
  public static synchronized List<Throwable> getExceptions() {
    return new ArrayList<>(exceptions);
  }
}
