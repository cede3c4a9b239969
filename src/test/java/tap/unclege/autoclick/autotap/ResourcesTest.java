/*
 * Checks, under Robolectric, that the ram booster layout inflates with every view the code looks
 * up and that the core's gms_packages array is not empty. It also checks that the manifest targets
 * SDK 25 and puts the three pending-intent stub components in the SVR process.
 */
package tap.unclege.autoclick.autotap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tap.unclege.autoclick.autotap.core.stub.PendingIntentStubActivity;
import tap.unclege.autoclick.autotap.core.stub.PendingIntentStubReceiver;
import tap.unclege.autoclick.autotap.core.stub.PendingIntentStubService;
import tap.unclege.autoclick.autotap.pickcrafter.R;
import tap.unclege.autoclick.autotap.process.WindowRoot;

/**
 * A plain Application replaces the manifest's own class, so none of the app's startup runs before
 * the resources and manifest are read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
  @Test
  public void ramBoosterLayoutHoldsTheViewsTheCodeLooksUp() {
    View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_ram_booster, null);
    // The window root must be a WindowRoot. Rocket, cloud and launcher are then looked up inside
    // it, so they must be its descendants and not just present somewhere in the layout.
    assertTrue(root.findViewById(R.id.window_root) instanceof WindowRoot);
    View windowRoot = root.findViewById(R.id.window_root);
    for (int id : new int[]{R.id.rocket, R.id.cloud, R.id.launcher}) {
      assertNotNull(windowRoot.findViewById(id));
    }
    // These ids only need to exist somewhere under the inflated root.
    for (int id : new int[]{R.id.content_container, R.id.content, R.id.completeSP, R.id.seeADto, R.id.close}) {
      assertNotNull(root.findViewById(id));
    }
    assertTrue(root.findViewById(R.id.optimize_result) instanceof TextView);
    assertTrue(root.findViewById(R.id.available_ram) instanceof TextView);
    // The array comes from the core module's R, not from the pickcrafter R imported above.
    assertTrue(RuntimeEnvironment.getApplication().getResources()
        .getStringArray(tap.unclege.autoclick.autotap.core.R.array.gms_packages).length > 0);
  }

  @Test
  public void manifestTargetsSdk25AndRunsThePendingIntentStubsInSvr() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageManager pm = app.getPackageManager();
    assertEquals(25, pm.getApplicationInfo(app.getPackageName(), 0).targetSdkVersion);
    // The SVR process name is the package name plus .SVR, and all three stubs must use it, so a
    // different process on any one of them fails the test.
    String svr = app.getPackageName() + ".SVR";
    assertEquals(svr, pm.getActivityInfo(new ComponentName(app, PendingIntentStubActivity.class), 0).processName);
    assertEquals(svr, pm.getServiceInfo(new ComponentName(app, PendingIntentStubService.class), 0).processName);
    assertEquals(svr, pm.getReceiverInfo(new ComponentName(app, PendingIntentStubReceiver.class), 0).processName);
  }
}
