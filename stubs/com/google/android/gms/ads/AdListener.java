package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdListener (play-services-ads 19.x): empty callbacks to override.
 */
public abstract class AdListener {
  public void onAdClosed() {
  }

  public void onAdFailedToLoad(int errorCode) {
  }

  public void onAdOpened() {
  }

  public void onAdLoaded() {
  }
}
