/*
 * Common contract for ad networks: a type whose toString gives its display label, plus a listener
 * for load, failure and open events.
 */
package tap.unclege.autoclick.autotap.ads;

public interface AdNetwork {
  enum AdNetworkType {
    AdMob("AdMob"),
    MoPub("MoPub"),
    AudienceNetwork("AudienceNetwork");

    AdNetworkType(String label) {
      this.label = label;
    }

    private String label;

    @Override
    public String toString() {
      return label;
    }
  }

  interface AdListener {
    void onOpened();

    void onFailed();
    void onLoaded(NativeAd nativeAd);
  }

  AdNetworkType getType();
}
