/*
 * Calls MainApplication's startup and activity callbacks directly, under changing process names.
 * The first test checks that an analytics hit is recorded and an interstitial loads and closes in
 * the main process, and that after a restart which finds a premium purchase, an ad only fails. The
 * second checks that an overlay window is added only when the resumed activity belongs to the
 * package the process is named after, and that it is removed on pause. tearDown undoes the ad
 * fill, the premium flag and the process name for the next test.
 */
package tap.unclege.autoclick.autotap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tap.unclege.autoclick.autotap.ads.AdManager2;
import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.event.PluginEventController;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;
import tap.unclege.autoclick.autotap.util.iab.IabHelperTest;

/**
 * What MainApplication starts in the main process, and the control panel over the
 * game's activities in its plugin process.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {
  private static final String GAME = "com.fiveamp.pickcrafterapp";
  private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
  /**
   * Collects the listener events of one showAd call; cleared at the start of each call.
   */
  private final List<String> ads = new ArrayList<>();

  @After
  public void tearDown() {
    MobileAds.setFillForTest(false);
    AdManager2.INSTANCE.setPremium(false);
    ShadowApplication.setProcessName(app.getPackageName());
    ProcessType.initProcessType();
  }

  @Test
  public void mainProcessStartsAnalyticsAndAdsThatABoughtPremiumTurnsOff() {
    AppAnalytics.INSTANCE.trackAppSelected(GAME);
    List<Map<String, String>> hits = Tracker.getHits();
    // The newest hit must carry the event action app_selected.
    assertEquals("app_selected", hits.get(hits.size() - 1).get("&ea"));
    MobileAds.setFillForTest(true);
    // With fill on, an ad loads and then closes, giving exactly loaded followed by closed.
    assertEquals(Arrays.asList("loaded", "closed"), showAd());

    // The next start finds the premium purchase in the store.
    IabHelperTest.offerStore(app).setPurchased("premium");
    // Without this reset, IabHelper would keep the instance whose premium flag was read earlier.
    ReflectionHelpers.setStaticField(IabHelper.class, "instance", null);
    app.onCreate();
    // Idling delivers what the restart posted, including the billing connection that sets premium.
    shadowOf(Looper.getMainLooper()).idle();
    // With premium bought, asking for an ad yields only failed.
    assertEquals(Arrays.asList("failed"), showAd());
  }

  @Test
  public void controlPanelFollowsGameActivitiesOnlyInTheGamesPluginProcess() {
    // Granting the overlay permission keeps showControlPanel from stopping at its permission
    // check.
    ShadowSettings.setCanDrawOverlays(true);
    // Forces a new panel, so the overlay count starts from zero in this test.
    ReflectionHelpers.setStaticField(PluginEventController.class, "instance", null);
    Activity game = new PluginActivity(GAME);
    app.onActivityResumed(game);
    // In the main process, a resumed game activity adds no overlay.
    assertEquals(0, overlays());

    // Restarts the application under a .P00 process name, the plugin process case.
    startAs(app.getPackageName() + ".P00");
    // The sandbox then names the plugin process after the game.
    ShadowApplication.setProcessName(GAME);
    // While the process is named after the game, an activity of another package adds nothing.
    app.onActivityResumed(new PluginActivity("com.other.game"));
    assertEquals(0, overlays());
    app.onActivityResumed(game);
    // Resume adds exactly one view, and pause removes it again.
    assertEquals(1, overlays());
    app.onActivityPaused(game);
    assertEquals(0, overlays());
  }

  private void startAs(String processName) {
    // UserIdUtil may still hold the ActivityThread of an earlier test.
    ReflectionHelpers.setStaticField(UserIdUtil.class, "activityThread", null);
    // initProcessType reads the name just set, and then onCreate runs again for that process type.
    ShadowApplication.setProcessName(processName);
    ProcessType.initProcessType();
    app.onCreate();
  }

  private int overlays() {
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    // Counts the views the shadow window manager holds, which is where the panel is added.
    return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size();
  }

  private List<String> showAd() {
    ads.clear();
    // The events are recorded in the order the listener gets them; idling the looper below
    // delivers them before the list is copied.
    AdManager2.INSTANCE.showInterstitialWhenReady(null, new AdManager2.InterstitialAdListener() {
      @Override public void onAdLoaded() { ads.add("loaded"); }
      @Override public void onAdFailedToLoad() { ads.add("failed"); }
      @Override public void onAdClosed() { ads.add("closed"); }
    });
    shadowOf(Looper.getMainLooper()).idle();
    // Returns a copy, so the next showAd clearing ads does not change a list already returned.
    return new ArrayList<>(ads);
  }

  /**
   * An activity of another package, as the sandbox runs it in a plugin process.
   */
  private static class PluginActivity extends Activity {
    /**
     * Only the package name differs from a plain Activity; it is the value the test varies between
     * the game and the other package.
     */
    private final String packageName;

    PluginActivity(String packageName) {
      this.packageName = packageName;
    }

    @Override
    public String getPackageName() {
      return packageName;
    }
  }
}
