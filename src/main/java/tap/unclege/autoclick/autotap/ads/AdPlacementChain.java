/*
 * The configs are copied from the builder, so later changes to the builder's list do not reach
 * this chain. loadFrom scans forward from an index, starts one network's load and returns; that
 * network's failure callback resumes the scan at the next index. Example with configs [A, B, C],
 * where B's network is not registered: A fails, loadFrom(1) skips B and loads C, and if C fails,
 * loadFrom(3) finds none and reports onFailed.
 */
package tap.unclege.autoclick.autotap.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads an interstitial from the builder's networks in order: a failure moves on to the next
 * config, and the listener fails when none is left. Configs whose network type is not registered
 * with AdManager are skipped.
 */
class AdPlacementChain implements InterstitialPlacement {
  private static final String TAG = AdPlacementChain.class.getSimpleName();
  private List<InterstitialNetworkConfig> configs;

  AdPlacementChain(InterstitialPlacementBuilder builder) {
    configs = new ArrayList<InterstitialNetworkConfig>(builder.networks);
  }

  @Override
  public void load(AdInterstitial.InterstitialLoadListener listener) {
    loadFrom(0, listener);
  }

  private void loadFrom(int index, final AdInterstitial.InterstitialLoadListener listener) {
    for (int i = index; i < configs.size(); i++) {
      InterstitialNetworkConfig config = configs.get(i);
      AdNetworkProvider network = findNetwork(config.type);
      if (network == null) {
        Logger.debug(TAG, "no network %s, skip %s", config.type, config.adUnitId);
        continue;
      }
      // next is captured per attempt, so the callback resumes just after this config.
      final int next = i + 1;
      network.createInterstitialPlacement(config).load(new AdInterstitial.InterstitialLoadListener() {
        @Override
        public void onLoaded(AdInterstitial interstitial) {
          listener.onLoaded(interstitial);
        }

        @Override
        public void onFailed() {
          loadFrom(next, listener);
        }
      });
      // Only one network loads at a time; the rest of the scan runs inside the failure callback.
      return;
    }
    listener.onFailed();
  }

  /**
   * The first network registered with AdManager under the type, or null.
   */
  static AdNetworkProvider findNetwork(AdNetwork.AdNetworkType type) {
    for (AdNetwork network : AdManager.INSTANCE.getNetworks()) {
      if (network.getType() == type && network instanceof AdNetworkProvider) {
        return (AdNetworkProvider) network;
      }
    }
    return null;
  }
}
