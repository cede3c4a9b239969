package tap.unclege.autoclick.autotap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tap.unclege.autoclick.autotap.pickcrafter.R;
import tap.unclege.autoclick.autotap.process.WindowRoot;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
  @Test
  public void ramBoosterLayoutHoldsTheViewsTheCodeLooksUp() {
    View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_ram_booster, null);
    assertTrue(root.findViewById(R.id.window_root) instanceof WindowRoot);
    View windowRoot = root.findViewById(R.id.window_root);
    for (int id : new int[]{R.id.rocket, R.id.cloud, R.id.launcher}) {
      assertNotNull(windowRoot.findViewById(id));
    }
    for (int id : new int[]{R.id.content_container, R.id.content, R.id.completeSP, R.id.seeADto, R.id.close}) {
      assertNotNull(root.findViewById(id));
    }
    assertTrue(root.findViewById(R.id.optimize_result) instanceof TextView);
    assertTrue(root.findViewById(R.id.available_ram) instanceof TextView);
    assertTrue(RuntimeEnvironment.getApplication().getResources()
        .getStringArray(tap.unclege.autoclick.autotap.core.R.array.gms_packages).length > 0);
  }
}
