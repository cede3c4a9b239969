package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AdMob's InterstitialAd (play-services-ads 19.x). It sends nothing: a load reports
 * on the main thread, onAdLoaded when MobileAds fills, else onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR).
 * show() on a loaded ad reports onAdOpened and then onAdClosed, as there is no ad screen to stay
 * on; an ad shows once.
 */
public final class InterstitialAd {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String adUnitId;
  private AdListener adListener;
  private boolean loading;
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener listener) {
    this.adListener = listener;
  }

  public void loadAd(AdRequest request) {
    // A missing unit id reports a network error here; the real InterstitialAd throws
    // IllegalStateException.
    final boolean fill = MobileAds.fills() && adUnitId != null;
    loading = true;
    handler.post(new Runnable() {
      @Override
      public void run() {
        loading = false;
        loaded = fill;
        if (adListener == null) {
          return;
        }
        if (fill) {
          adListener.onAdLoaded();
        } else {
          adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        }
      }
    });
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (adListener != null) {
          adListener.onAdOpened();
          adListener.onAdClosed();
        }
      }
    });
  }
}
