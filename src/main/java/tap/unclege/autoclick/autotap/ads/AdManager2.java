/*
 * The premium flag lives in memory only, so after each process start ads are on until
 * setPremium(true) is called. Each showInterstitialWhenReady call builds a one-network AdMob
 * placement and loads it. Both outcomes are posted to a main-looper Handler before the caller's
 * listener hears them, whatever thread the loader used.
 */
package tap.unclege.autoclick.autotap.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import tap.unclege.autoclick.autotap.BuildFlags;
import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * The app's ads. init registers the AdMob network with AdManager; showInterstitialWhenReady loads
 * an interstitial and shows it once loaded. Premium users get no ads; ads are on until setPremium
 * says otherwise.
 */
public enum AdManager2 {
  INSTANCE;

  private static final String TAG = AdManager2.class.getSimpleName();
  /**
   * AdMob's published sample ids, which always serve test ads: the app has no ids of its own.
   */
  private static final String ADMOB_APP_ID = "ca-app-pub-3940256099942544~3347511713";
  private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
  private boolean premium;

  public interface InterstitialAdListener {
    void onAdLoaded();

    void onAdFailedToLoad();

    void onAdClosed();
  }

  /**
   * Does nothing when the build has ads off. Without init every interstitial fails to load.
   */
  public void init(Context context) {
    if (!BuildFlags.ENABLE_ADS) {
      return;
    }
    // Registers the AdMob network under the sample app id. AdPlacementChain later finds it by type
    // and skips AdMob configs when it is missing. Logging follows AppInfo.isLogEnabled.
    AdManager.INSTANCE.setContext(context).setLogEnabled(AppInfo.isLogEnabled()).addNetwork(ADMOB_APP_ID);
  }

  public void setPremium(boolean premium) {
    AppLog.debug(TAG, "setPremium %b", premium);
    this.premium = premium;
  }

  /**
   * Premium fails at once and shows nothing. Otherwise, once an ad is loaded, onAdLoaded runs and
   * the ad shows; onAdClosed follows if the ad reports its close. A failed load, or a loaded ad
   * that can no longer show, gives onAdFailedToLoad. Callbacks run on the main thread.
   */
  public void showInterstitialWhenReady(Activity activity, final InterstitialAdListener listener) {
    // Premium is checked when the call is made, so a setPremium(true) after a load has started
    // does not stop that ad.
    if (premium) {
      listener.onAdFailedToLoad();
      return;
    }
    // A Handler on the main looper is made per call, so onAdLoaded, the show call and the failure
    // callbacks all run on the main thread.
    final Handler handler = new Handler(Looper.getMainLooper());
    new InterstitialPlacement.InterstitialPlacementBuilder()
        .addNetwork(AdNetwork.AdNetworkType.AdMob, INTERSTITIAL_UNIT_ID)
        .build()
        .load(new AdInterstitial.InterstitialLoadListener() {
          @Override
          public void onLoaded(final AdInterstitial interstitial) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                listener.onAdLoaded();
                // Order: onAdLoaded runs first, then show is called, in the same posted task.
                interstitial.show(new AdInterstitial.InterstitialCallback() {
                  @Override
                  public void onClosed() {
                    listener.onAdClosed();
                  }

                  @Override
                  public void onDismissed() {
                    // A dismissal is reported as onAdFailedToLoad, so the caller treats a loaded
                    // ad that could not show like no ad at all.
                    listener.onAdFailedToLoad();
                  }
                });
              }
            });
          }

          @Override
          public void onFailed() {
            handler.post(new Runnable() {
              @Override
              public void run() {
                listener.onAdFailedToLoad();
              }
            });
          }
        });
  }
}
