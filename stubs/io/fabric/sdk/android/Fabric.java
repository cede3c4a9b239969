package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric (io.fabric.sdk.android, discontinued, cannot be had): keeps the kits it is
 * started with; sends nothing.
 */
public class Fabric {
  private static Fabric singleton;
  private final List<Kit> kits;

  private Fabric(List<Kit> kits) {
    this.kits = kits;
  }

  public static synchronized Fabric with(Context context, Kit... kits) {
    if (singleton == null) {
      // Kits are kept but never started, unlike real Fabric.
      singleton = new Fabric(new ArrayList<>(Arrays.asList(kits)));
    }
    return singleton;
  }

  public static synchronized boolean isInitialized() {
    return singleton != null;
  }
}
