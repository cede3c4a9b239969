package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics client's entry point (play-services-analytics GoogleAnalytics):
 * one instance per process, handing out trackers.
 */
public class GoogleAnalytics {
  private static GoogleAnalytics instance;

  private GoogleAnalytics() {
  }

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  public Tracker newTracker(String trackingId) {
    return new Tracker(trackingId);
  }
}
