/*
 * It follows AdPlacementChain's scan and shares its findNetwork, but asks each network for a
 * banner placement and forwards onOpened as well as onLoaded. Example: configs [A, B], both
 * registered, where A fails: loadFrom(1) loads B, and if B fails too, loadFrom(2) reports
 * onFailed.
 */
package tap.unclege.autoclick.autotap.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a banner ad from the builder's configs in order: a failure moves on to the next config,
 * and the listener fails when none is left. Configs whose network type is not registered with
 * AdManager are skipped.
 */
public class NativeAdPlacementChain implements AdPlacement {
  private static final String TAG = NativeAdPlacementChain.class.getSimpleName();
  private List<AdPlacementConfig> configs;

  public NativeAdPlacementChain(AdPlacementBuilder builder) {
    configs = new ArrayList<AdPlacementConfig>(builder.configs);
  }

  @Override
  public void load(AdNetwork.AdListener listener) {
    loadFrom(0, listener);
  }

  private void loadFrom(int index, final AdNetwork.AdListener listener) {
    for (int i = index; i < configs.size(); i++) {
      AdPlacementConfig config = configs.get(i);
      AdNetworkProvider network = AdPlacementChain.findNetwork(config.type);
      if (network == null) {
        Logger.debug(TAG, "no network %s, skip %s", config.type, config.adUnitId);
        continue;
      }
      final int next = i + 1;
      network.createBannerPlacement(config).load(new AdNetwork.AdListener() {
        @Override
        public void onOpened() {
          listener.onOpened();
        }

        @Override
        public void onFailed() {
          loadFrom(next, listener);
        }

        @Override
        public void onLoaded(NativeAd nativeAd) {
          listener.onLoaded(nativeAd);
        }
      });
      return;
    }
    listener.onFailed();
  }
}
