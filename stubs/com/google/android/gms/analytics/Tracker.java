package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker (play-services-analytics). It sends
 * nothing: each hit is logged and kept in memory, with the screen name set before it.
 */
public class Tracker {
  private static final String TAG = "GAv4";
  private static final List<Map<String, String>> hits = new ArrayList<>();
  private final String trackingId;
  private String screenName;
  private boolean exceptionReporting;
  private boolean advertisingIdCollection;
  private boolean autoActivityTracking;

  Tracker(String trackingId) {
    this.trackingId = trackingId;
  }

  public void enableAutoActivityTracking(boolean enabled) {
    // Stored only; the real tracker then sends screen views itself as activities start.
    autoActivityTracking = enabled;
  }

  public void enableExceptionReporting(boolean enabled) {
    // Stored only; the real tracker then reports uncaught exceptions.
    exceptionReporting = enabled;
  }

  public void enableAdvertisingIdCollection(boolean enabled) {
    advertisingIdCollection = enabled;
  }

  /**
   * Sent with every later hit.
   */
  public void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  public void send(Map<String, String> hit) {
    Map<String, String> sent = new HashMap<>(hit);
    sent.put("&tid", trackingId);
    if (screenName != null) {
      sent.put("&cd", screenName);
    }
    Log.v(TAG, "hit " + sent);
    synchronized (hits) {
      hits.add(sent);
    }
  }

  /**
   * Stand-in only: the hits kept so far, oldest first.
   */
  public static List<Map<String, String>> getHits() {
    synchronized (hits) {
      return new ArrayList<>(hits);
    }
  }
}
