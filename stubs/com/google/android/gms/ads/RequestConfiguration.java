package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AdMob's RequestConfiguration (play-services-ads 19.x): keeps the test device ids
 * only.
 */
public class RequestConfiguration {
  private final List<String> testDeviceIds;

  private RequestConfiguration(List<String> testDeviceIds) {
    this.testDeviceIds = testDeviceIds;
  }

  public List<String> getTestDeviceIds() {
    return new ArrayList<String>(testDeviceIds);
  }

  public static class Builder {
    private final List<String> testDeviceIds = new ArrayList<String>();

    public Builder setTestDeviceIds(List<String> ids) {
      testDeviceIds.clear();
      if (ids != null) {
        testDeviceIds.addAll(ids);
      }
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration(new ArrayList<String>(testDeviceIds));
    }
  }
}
