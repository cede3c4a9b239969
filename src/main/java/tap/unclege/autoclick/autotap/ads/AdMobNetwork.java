/*
 * AdMob provider that builds banner and interstitial placements. Interstitials are cached in a
 * static map keyed by ad unit id, so all network instances share one placement per unit. A
 * placement removes itself from the map when its ad closes, fails or is found expired, and the
 * next request for that unit then builds a fresh one. Each interstitial keeps a loaded ad valid
 * for ten minutes and hands it out again on repeat loads within that window.
 */
package tap.unclege.autoclick.autotap.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;

class AdMobNetwork implements AdNetworkProvider {
  /**
   * Static, so the cache is shared by every AdMobNetwork instance and outlives any one of them.
   */
  private static Map<String, InterstitialPlacement> interstitials
      = new HashMap<String, InterstitialPlacement>();
  private Context context;
  private String appId;

  AdMobNetwork(String appId) {
    this.appId = appId;
  }

  public void initialize(Context ctx) {
    // Keeps the application context, so placements do not hold on to an activity.
    context = ctx.getApplicationContext();
    MobileAds.initialize(context, appId);
  }

  @Override
  public AdPlacement createBannerPlacement(AdPlacement.AdPlacementConfig config) {
    return new AdMobBannerPlacement(context, config);
  }

  @Override
  public InterstitialPlacement createInterstitialPlacement(InterstitialPlacement.InterstitialNetworkConfig config) {
    InterstitialPlacement placement;
    // Only the ad unit id is compared, so an existing placement is returned even if it was created
    // with a different config.
    if (interstitials.containsKey(config.adUnitId)) {
      placement = interstitials.get(config.adUnitId);
    }
    else {
      placement = new AdMobInterstitial(context, config);
      interstitials.put(config.adUnitId, placement);
    }
    return placement;
  }

  @Override
  public String toString() {
    return "AdNetwork" + getType().toString();
  }

  @Override
  public AdNetworkType getType() {
    return AdNetworkType.AdMob;
  }

  /**
   * Banner placement that builds a new AdView on each load and hands it out through a NativeAd
   * wrapper once it has loaded.
   */
  private static class AdMobBannerPlacement implements AdPlacement {
    private String adUnitId;
    private AdPlacementConfig config;
    private AdView adView;
    private Context context;

    AdMobBannerPlacement(Context ctx, AdPlacementConfig cfg) {
      context = ctx;
      config = cfg;
      adUnitId = config.adUnitId;
    }

    @Override
    public void load(final AdNetwork.AdListener listener) {
      // The previous view is destroyed before it is replaced.
      if (adView != null) {
        adView.destroy();
      }
      adView = new AdView(context);
      adView.setAdUnitId(adUnitId);
      // Width and height are passed from the config to AdSize unchanged.
      adView.setAdSize(new AdSize(config.width, config.height));
      adView.setAdListener(new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          Logger.debug("AdMobPlacement", "AdMob onAdFailedToLoad %d", errorCode);
          if (listener != null) {
            listener.onFailed();
          }
        }

        @Override
        public void onAdLoaded() {
          Logger.debug("AdMobPlacement", "AdMob onAdLoaded");
          if (listener != null) {
            // The wrapper reads the adView field when it is asked, so after a later load it
            // returns the newer view.
            listener.onLoaded(new NativeAd() {

              @Override
              public View getAdView() {
                return adView;
              }
            });
          }
        }

        @Override
        public void onAdOpened() {
          super.onAdOpened();
          if (listener != null) {
            listener.onOpened();
          }
        }
      });
      adView.loadAd(buildAdRequest());
    }

    private AdRequest buildAdRequest() {
      return new AdRequest.Builder().build();
    }

    @Override
    public String toString() {
      return "AdPlacement" + config.type.toString();
    }
  }

  private static class AdMobInterstitial implements InterstitialPlacement {
    private Context context;
    private InterstitialNetworkConfig config;
    private InterstitialAd interstitialAd;
    /**
     * Wall-clock time after which a loaded ad is no longer shown; it is set when a load succeeds.
     */
    private long expiresAt;
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private int lifetimeMillis = 10 * 60 * 1000;
    /**
     * Callback of the show in progress; the AdMob listener reports open and close events to it.
     */
    private AdInterstitial.InterstitialCallback pendingShow;
    /**
     * Reused ads report onLoaded through this main-thread handler. Fresh loads report from the
     * AdMob listener instead.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    AdMobInterstitial(Context ctx, InterstitialNetworkConfig cfg) {
      context = ctx;
      config = cfg;
    }

    @Override
    public void load(final AdInterstitial.InterstitialLoadListener listener) {
      // If an ad already exists and is still loading, this call returns without notifying the
      // listener. If it is loaded and unexpired, it is reported again without making a new
      // request.
      if (interstitialAd != null) {
        long now = System.currentTimeMillis();
        Logger.debug("AdMobPlacement", "mInterstitialAd isLoading %b, isLoading %b, expire? %d",
            interstitialAd.isLoading(), interstitialAd.isLoaded(), expiresAt - now);
        if (interstitialAd.isLoading()) {
          return;
        }
        // Example: an ad loaded at t=0 gets expiresAt 600000; a load at t=300000 reuses it, while
        // a load at t=700000 falls through and requests a new ad.
        if (interstitialAd.isLoaded() && now < expiresAt) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onLoaded(new InterstitialShowCallback());
            }
          });
          return;
        }
      }
      // A new InterstitialAd replaces the old one, and the listener below captures this call's
      // listener, so listeners from earlier calls get no further events.
      interstitialAd = new InterstitialAd(context);
      interstitialAd.setAdUnitId(config.adUnitId);
      interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdClosed() {
          if (pendingShow != null) {
            pendingShow.onClosed();
            pendingShow = null;
          }
          // After close, the placement leaves the cache, so the next createInterstitialPlacement
          // for this unit makes a new one.
          interstitials.remove(config.adUnitId);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
          // Clearing the ad makes the next load start a new request instead of checking the failed
          // one.
          interstitialAd = null;
          listener.onFailed();
          interstitials.remove(config.adUnitId);
        }

        @Override
        public void onAdLoaded() {
          // The validity window starts when loading finishes, not when it was requested.
          expiresAt = System.currentTimeMillis() + lifetimeMillis;
          listener.onLoaded(new InterstitialShowCallback());
        }

        @Override
        public void onAdOpened() {
          if (pendingShow != null) {
            pendingShow.onOpened();
          }
        }
      });
      interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private class InterstitialShowCallback implements AdInterstitial {
      @Override
      public void show(AdInterstitial.InterstitialCallback callback) {
        // When nothing has loaded yet, the caller is dismissed at once and nothing is shown.
        if (interstitialAd == null || interstitialAd.isLoading()) {
          callback.onDismissed();
          return;
        }
        // An expired ad is dismissed and its placement is dropped from the cache, so a later
        // request builds a fresh one.
        if (System.currentTimeMillis() > expiresAt) {
          callback.onDismissed();
          interstitials.remove(config.adUnitId);
          return;
        }
        // The callback gets onOpened and then onClosed, which clears pendingShow.
        pendingShow = callback;
        interstitialAd.show();
      }
    }
  }

}
