/*
 * Package-private extension of AdNetwork that also builds banner and interstitial placements from
 * their configs.
 */
package tap.unclege.autoclick.autotap.ads;

interface AdNetworkProvider extends AdNetwork {
  AdPlacement createBannerPlacement(AdPlacement.AdPlacementConfig config);
  InterstitialPlacement createInterstitialPlacement(InterstitialPlacement.InterstitialNetworkConfig config);
}
