/*
 * Runs the sandbox's server services and the game's client in the single Robolectric process to
 * check two flows. In the first, a minimal game apk is put on the shadowed device and Start is
 * pressed twice. Each press must open LoadingActivity and then an ActivityStub$P activity, and the
 * two presses together must record exactly one app_installed hit. In the second, the splash must
 * not copy the store package while the runtime counts as 64-bit without the game, and must copy it
 * once the runtime reports 32 bits. setUp and tearDown switch the process identity and put back
 * the Instrumentation that the game's client replaces.
 */
package tap.unclege.autoclick.autotap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.install.TestApks;
import tap.unclege.autoclick.autotap.pickcrafter.R;

/**
 * With the game on the device: Start installs it into the sandbox, once, and starts its
 * launcher activity there while LoadingActivity shows. Also which devices the
 * splash copies the Google packages on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
  private static final String GAME = "com.fiveamp.pickcrafterapp";
  /**
   * One of the Google packages the splash copies.
   */
  private static final String STORE = "com.android.vending";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Saved in setUp so that tearDown can give the ActivityThread its original Instrumentation back.
   */
  private Object activityThread;
  private Instrumentation instrumentation;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * All processes are this one here: the core's services run in it as if it were SVR, and the
   * game's client takes over its ActivityThread, which is given back afterwards.
   */
  @Before
  public void setUp() {
    // Read before anything starts the game, so the saved Instrumentation is the original one.
    activityThread = ReflectionHelpers.callStaticMethod(ActivityThread.class, "currentActivityThread");
    instrumentation = ReflectionHelpers.getField(activityThread, "mInstrumentation");
    // Cleared so that UserIdUtil does not reuse an ActivityThread kept from an earlier test.
    ReflectionHelpers.setStaticField(UserIdUtil.class, "activityThread", null);
    ShadowApplication.setProcessName(app.getPackageName() + ".SVR");
    // initProcessType reads the process name, so it must run after setProcessName.
    ProcessType.initProcessType();
    // The core's services start once per JVM, with the first test's application: this test's
    // activity starts go through its own.
    VirtualActivityManager.getInstance().init(app);
  }

  @After
  public void tearDown() throws Exception {
    // The sandbox outlives the test in this JVM.
    PluginPackageManager.getInstance().deletePackage(GAME, 0);
    PluginPackageManager.getInstance().deletePackage(STORE, 0);
    // Restored first, undoing the Instrumentation the game's client installed on the shared
    // ActivityThread.
    ReflectionHelpers.setField(activityThread, "mInstrumentation", instrumentation);
    // The main process name and its derived type are restored for later tests in the same JVM.
    ShadowApplication.setProcessName(app.getPackageName());
    ProcessType.initProcessType();
  }

  @Test
  public void startInstallsTheGameIntoTheSandboxOnceAndStartsItThere() throws Exception {
    // One launcher activity gives the sandbox an activity to start for the game.
    installOnDevice(app, tmp.getRoot(), GAME, "<application><activity android:name=\".Main\"><intent-filter>"
        + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
        + "</intent-filter></activity></application>");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    // The first press must install the game; the second must find it already installed and only
    // start it, which the single install hit at the end confirms.
    for (int start = 0; start < 2; start++) {
      MainActivityTest.click(main, R.id.main_button);
      Intent loading = shadowOf(app).getNextStartedActivity();
      assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
      Robolectric.buildActivity(LoadingActivity.class, loading).setup();
      Intent started = null;
      // Polls up to 500 times with 20 ms real sleeps, about 10 s, so that background work can
      // finish; idling the main looper each time runs whatever that work posted.
      for (int i = 0; i < 500 && started == null; i++) {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(app).getNextStartedActivity();
      }
      // The game's activity runs inside one of the sandbox's stub activities, named by the
      // ActivityStub$P prefix; the assertion message prints the intent, or null, if the check
      // fails.
      assertTrue(String.valueOf(started), started.getComponent().getClassName().startsWith(
          "tap.unclege.autoclick.autotap.core.stub.ActivityStub$P"));
      assertTrue(PluginPackageManager.getInstance().hasPackage(GAME));
    }
    int installs = 0;
    // Counts hits whose event action (&ea) is app_installed and whose label (&el) is the game.
    for (Map<String, String> hit : Tracker.getHits()) {
      installs += "app_installed".equals(hit.get("&ea")) && GAME.equals(hit.get("&el")) ? 1 : 0;
    }
    assertEquals(1, installs);
  }

  @Test
  public void splashCopiesTheDevicesGooglePackagesIntoTheSandboxOn32BitsNotOn64BitsWithoutTheGame() throws Exception {
    // An empty application element is enough, because only the package's presence matters.
    installOnDevice(app, tmp.getRoot(), STORE, "<application/>");
    // Runs before the runtime is switched to 32 bits and without the game; after a fixed
    // one-second wait the store package must still be missing from the sandbox.
    Robolectric.buildActivity(SplashActivity.class).setup();
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(PluginPackageManager.getInstance().hasPackage(STORE));

    // From here on the runtime reports 32 bits, so a second splash must copy the package; polling
    // again allows about 10 s.
    ShadowVMRuntime.setIs64Bit(false);
    Robolectric.buildActivity(SplashActivity.class).setup();
    for (int i = 0; i < 500 && !PluginPackageManager.getInstance().hasPackage(STORE); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(PluginPackageManager.getInstance().hasPackage(STORE));
  }

  /**
   * Installs a signed package on the device, whose resources are those of its apk, as on a device.
   */
  static void installOnDevice(Application app, File dir, String packageName, String manifestBody) throws Exception {
    // The apk goes into the test's TemporaryFolder, which is deleted after each test.
    File apk = TestApks.build(dir, packageName, manifestBody);
    PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
    // Both paths point at the built apk, because the sandbox installs a device package from its
    // sourceDir.
    info.applicationInfo.sourceDir = apk.getPath();
    info.applicationInfo.publicSourceDir = apk.getPath();
    // The archive was read without GET_SIGNATURES, so a signature is set by hand.
    info.signatures = new Signature[] {new Signature("0102")};
    // Registers the apk's own resources under the package name, so resource lookups on that
    // package return them.
    ShadowApplicationPackageManager.resources.put(packageName, app.getPackageManager().getResourcesForApplication(info.applicationInfo));
    shadowOf(app.getPackageManager()).installPackage(info);
  }
}
