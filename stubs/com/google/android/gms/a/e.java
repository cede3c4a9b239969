package com.google.android.gms.a;

import android.content.Context;

/**
 * Stand-in for the Google Analytics client's entry point (play-services-analytics GoogleAnalytics,
 * under the obfuscated name the code uses): one instance per process, handing out trackers.
 */
public class e {
  private static e instance;

  private e() {
  }

  public static synchronized e a(Context context) {
    if (instance == null) {
      instance = new e();
    }
    return instance;
  }

  /**
   * newTracker(trackingId).
   */
  public i a(String trackingId) {
    return new i(trackingId);
  }
}
