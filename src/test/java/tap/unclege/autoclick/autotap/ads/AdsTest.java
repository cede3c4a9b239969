/*
 * Exercises AdManager2's interstitial flow, an InterstitialPlacement's repeated load and
 * test-device setup, and LoopAdsActivity's ad display, all on the Robolectric main looper. Whether
 * ads fill is switched per test through MobileAds.setFillForTest. Both managers are singletons, so
 * setUp rebuilds the network list before init and tearDown resets fill and premium.
 */
package tap.unclege.autoclick.autotap.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import tap.unclege.autoclick.autotap.pickcrafter.R;

/**
 * Interstitials through AdManager2, and LoopAdsActivity's native ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * Listener callbacks are appended in order, so each assertion checks both which callbacks fired
   * and their sequence.
   */
  private final List<String> events = new ArrayList<>();
  private final AdManager2.InterstitialAdListener listener = new AdManager2.InterstitialAdListener() {
    @Override public void onAdLoaded() { events.add("loaded"); }
    @Override public void onAdFailedToLoad() { events.add("failed"); }
    @Override public void onAdClosed() { events.add("closed"); }
  };

  @Before
  public void setUp() {
    // One AdMob network, registered by init with this test's application.
    ReflectionHelpers.setField(AdManager.INSTANCE, "networks", new ArrayList<AdNetwork>());
    // init runs on the emptied list, so each test starts with only the networks that this init
    // registers.
    AdManager2.INSTANCE.init(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() {
    // Fill and premium live on shared singletons, so both are reset after every test, whatever the
    // test changed.
    MobileAds.setFillForTest(false);
    AdManager2.INSTANCE.setPremium(false);
  }

  @Test
  public void interstitialShowsOnlyWithoutPremium() {
    // The activity argument is null. idle() runs whatever the manager posted to the main looper
    // before events are read.
    AdManager2.INSTANCE.showInterstitialWhenReady(null, listener);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("failed"), events);

    events.clear();
    MobileAds.setFillForTest(true);
    AdManager2.INSTANCE.showInterstitialWhenReady(null, listener);
    shadowOf(Looper.getMainLooper()).idle();
    // With fill, the interstitial is expected to load and then report closed, all within one idle.
    assertEquals(Arrays.asList("loaded", "closed"), events);

    events.clear();
    // Premium wins over fill: the listener gets the same single failure as with no fill at all.
    AdManager2.INSTANCE.setPremium(true);
    AdManager2.INSTANCE.showInterstitialWhenReady(null, listener);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("failed"), events);
  }

  @Test
  public void aCachedInterstitialReportsOnTheMainThreadAndTestDevicesReachRequests() {
    MobileAds.setFillForTest(true);
    final List<Thread> threads = new ArrayList<>();
    AdInterstitial.InterstitialLoadListener load = new AdInterstitial.InterstitialLoadListener() {
      @Override public void onLoaded(AdInterstitial interstitial) { threads.add(Thread.currentThread()); }
      @Override public void onFailed() {}
    };
    InterstitialPlacement placement = new InterstitialPlacement.InterstitialPlacementBuilder()
        .addNetwork(AdNetwork.AdNetworkType.AdMob, "unit-cached").build();
    placement.load(load);
    shadowOf(Looper.getMainLooper()).idle();
    // The second load of the same placement must also report on the test's own thread, which is
    // the main looper thread here.
    placement.load(load);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(Thread.currentThread(), Thread.currentThread()), threads);

    AdManager.INSTANCE.addTestDevices(new HashSet<>(Arrays.asList("device-1")));
    // Test device ids given to AdManager must appear in MobileAds' global request configuration.
    assertEquals(Arrays.asList("device-1"), MobileAds.getRequestConfiguration().getTestDeviceIds());
  }

  @Test
  public void loopAdsShowsTheFirstRegisteredNetworksAdOrClosesWithNoFill() {
    // Without a builder extra, the activity finishes as soon as it is set up.
    assertTrue(Robolectric.buildActivity(LoopAdsActivity.class).setup().get().isFinishing());

    AdPlacement.AdPlacementBuilder builder = new AdPlacement.AdPlacementBuilder();
    // Only AdMob was registered in setUp, so the MoPub entry is passed over and the AdMob entry
    // supplies the AdView expected below.
    builder.configs.add(config(AdNetwork.AdNetworkType.MoPub));
    builder.configs.add(config(AdNetwork.AdNetworkType.AdMob));
    // The builder travels as an extra named builder, so AdPlacementBuilder must be a type that
    // putExtra accepts.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoopAdsActivity.class).putExtra("builder", builder);

    LoopAdsActivity empty = Robolectric.buildActivity(LoopAdsActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // With no fill, the activity shows the ad_no_fill toast and finishes.
    assertEquals(empty.getString(R.string.ad_no_fill), ShadowToast.getTextOfLatestToast());
    assertTrue(empty.isFinishing());

    MobileAds.setFillForTest(true);
    LoopAdsActivity filled = Robolectric.buildActivity(LoopAdsActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    FrameLayout container = filled.findViewById(R.id.ad_container);
    assertTrue(container.getChildAt(0) instanceof AdView);
    // After a filled load, the reload button is left enabled.
    assertTrue(filled.findViewById(R.id.button_reload).isEnabled());
  }

  private static AdPlacement.AdPlacementConfig config(AdNetwork.AdNetworkType type) {
    // The ad unit id is unit- followed by the type's string form. Every config asks for a 320 by
    // 50 ad.
    AdPlacement.AdPlacementConfig config = new AdPlacement.AdPlacementConfig();
    config.type = type;
    config.adUnitId = "unit-" + type;
    config.width = 320;
    config.height = 50;
    return config;
  }
}
