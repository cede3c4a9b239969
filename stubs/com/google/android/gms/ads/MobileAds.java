package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for AdMob's MobileAds (play-services-ads 19.x), which cannot be had here. There is no
 * network: loads report ERROR_CODE_NETWORK_ERROR unless a test's own call to setFillForTest makes
 * them fill.
 */
public class MobileAds {
  private static String appId;
  private static boolean fill;
  private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

  public static void initialize(Context context, String applicationId) {
    appId = applicationId;
  }

  public static void setRequestConfiguration(RequestConfiguration configuration) {
    requestConfiguration = configuration;
  }

  public static RequestConfiguration getRequestConfiguration() {
    return requestConfiguration;
  }

  /**
   * Stand-in only: lets a test make every later load fill.
   */
  public static void setFillForTest(boolean fillLoads) {
    fill = fillLoads;
  }

  static boolean fills() {
    // Needs initialize to have run; real AdMob loads without it.
    return fill && appId != null;
  }
}
