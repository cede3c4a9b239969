/*
 * Contract for loadable banner placements. It includes a builder that holds configs and a
 * test-mode flag, and the builder is Serializable so it can be passed as an Intent extra.
 */
package tap.unclege.autoclick.autotap.ads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface AdPlacement {
  void load(AdNetwork.AdListener listener);

  class AdPlacementBuilder implements Serializable {
    List<AdPlacementConfig> configs = new ArrayList<AdPlacementConfig>();
    boolean testMode;

    /**
     * Returns the builder itself so calls can be chained.
     */
    public AdPlacementBuilder setTestMode(boolean mode) {
      this.testMode = mode;
      return this;
    }
  }

  class AdPlacementConfig implements Serializable {
    public String adUnitId;
    public int width;
    public int height;
    public AdNetwork.AdNetworkType type;
  }
}
