package com.google.android.gms.a;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker (play-services-analytics, obfuscated name). It sends
 * nothing: each hit is logged and kept in memory, with the screen name set before it.
 */
public class i {
  private static final String TAG = "GAv4";
  private static final List<Map<String, String>> hits = new ArrayList<>();
  private final String trackingId;
  private String screenName;
  private boolean exceptionReporting;
  private boolean advertisingIdCollection;
  private boolean autoActivityTracking;

  i(String trackingId) {
    this.trackingId = trackingId;
  }

  /**
   * enableAutoActivityTracking.
   */
  public void a(boolean enabled) {
    autoActivityTracking = enabled;
  }

  /**
   * enableExceptionReporting.
   */
  public void b(boolean enabled) {
    exceptionReporting = enabled;
  }

  /**
   * enableAdvertisingIdCollection.
   */
  public void c(boolean enabled) {
    advertisingIdCollection = enabled;
  }

  /**
   * setScreenName: sent with every later hit.
   */
  public void a(String screenName) {
    this.screenName = screenName;
  }

  /**
   * send(hit).
   */
  public void a(Map<String, String> hit) {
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
