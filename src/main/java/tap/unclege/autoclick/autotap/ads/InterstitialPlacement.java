/*
 * Contract for interstitial placements, plus a builder that collects one network type and ad unit
 * id per addNetwork call.
 */
package tap.unclege.autoclick.autotap.ads;

import java.util.ArrayList;
import java.util.List;

public interface InterstitialPlacement {
  void load(AdInterstitial.InterstitialLoadListener listener);

  class InterstitialPlacementBuilder {
    List<InterstitialNetworkConfig> networks = new ArrayList<InterstitialNetworkConfig>();

    /**
     * Entries keep their insertion order, and a repeated pair is added again rather than merged.
     */
    public InterstitialPlacementBuilder addNetwork(AdNetwork.AdNetworkType type, String adUnitId){
      InterstitialNetworkConfig config = new InterstitialNetworkConfig();
      config.type = type;
      config.adUnitId = adUnitId;
      networks.add(config);
      return this;
    }

    /**
     * Passes the builder itself to AdPlacementChain, so the chain reads the collected list.
     */
    public InterstitialPlacement build() {
      return new AdPlacementChain(this);
    }
  }

  class InterstitialNetworkConfig {
    public String adUnitId;
    public AdNetwork.AdNetworkType type;
  }
}
