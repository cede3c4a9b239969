/*
 * Contract for a loaded interstitial that can be shown. Its callbacks do nothing by default, and a
 * separate listener reports load results.
 */
package tap.unclege.autoclick.autotap.ads;

public interface AdInterstitial {
  void show(InterstitialCallback callback);

  class InterstitialCallback {
    public void onClosed() {}
    public void onOpened() {}
    public void onDismissed() {}
  }

  interface InterstitialLoadListener {
    void onLoaded(AdInterstitial interstitial);
    void onFailed();
  }
}
