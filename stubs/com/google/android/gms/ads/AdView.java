package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for AdMob's banner AdView (play-services-ads 19.x). It sends nothing: a load reports
 * to the listener on the main thread, onAdLoaded when MobileAds fills, else
 * onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR).
 */
public class AdView extends FrameLayout {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String adUnitId;
  private AdSize adSize;
  private AdListener adListener;
  private boolean destroyed;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdListener(AdListener listener) {
    this.adListener = listener;
  }

  public void loadAd(AdRequest request) {
    // A missing unit id or size reports a network error here, where the real AdView throws
    // IllegalStateException.
    final boolean fill = MobileAds.fills() && adUnitId != null && adSize != null;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed || adListener == null) {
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

  public void destroy() {
    destroyed = true;
  }
}
