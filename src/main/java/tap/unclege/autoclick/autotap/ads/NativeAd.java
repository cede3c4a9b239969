/*
 * NativeAdPlacementChain hands a loaded NativeAd to its listener's onLoaded.
 */
package tap.unclege.autoclick.autotap.ads;

import android.view.View;

/**
 * A loaded ad that is shown by adding its view.
 */
public interface NativeAd {
  View getAdView();
}
