/*
 * Runs the booster under Robolectric against a fixed memory picture: 1536 of 4096 MiB free and
 * zero memory per process. It pumps the main looper until the see-ad button shows, then checks
 * both result texts and that a click on that button finishes the activity.
 */
package tap.unclege.autoclick.autotap.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.concurrent.TimeUnit;

import tap.unclege.autoclick.autotap.pickcrafter.R;

/**
 * The booster animates while background processes are measured and killed, then shows the
 * free RAM; "see ad" shows an interstitial (none fills here) and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RamBoosterActivityTest.ProcessMemoryShadow.class)
public class RamBoosterActivityTest {
  /**
   * Robolectric has no per-process memory; here each process holds none.
   */
  @Implements(ActivityManager.class)
  public static class ProcessMemoryShadow extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
      // One entry per pid, in the same order, each a fresh MemoryInfo with zero counters, so a
      // caller indexing by pid position never meets null.
      Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
      for (int i = 0; i < pids.length; i++) {
        infos[i] = new Debug.MemoryInfo();
      }
      return infos;
    }
  }

  @Test
  public void showsFreeRamAfterTheBoostAndSeeAdCloses() throws Exception {
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // Shifting by 20 turns MiB into bytes, so 1536 MiB is 1,610,612,736. The long suffix matters
    // on the next line, where 4096 << 20 as an int would wrap to 0.
    memory.availMem = 1536L << 20;
    memory.totalMem = 4096L << 20;
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

    RamBoosterActivity booster = Robolectric.buildActivity(RamBoosterActivity.class).setup().get();
    View seeAd = booster.findViewById(R.id.seeADto);
    // Each round sleeps 10 ms of real time and moves the main looper's clock 50 ms, running what
    // falls due. That allows at most about 5 s of looper time; the loop stops once the button
    // shows and never fails by itself.
    for (int i = 0; i < 100 && seeAd.getVisibility() != View.VISIBLE; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }
    // 1536 of 4096 MiB is 37.5 percent, shown as 37, and 1536 MiB is 1.5 GB.
    assertEquals("37", ((TextView) booster.findViewById(R.id.optimize_result)).getText().toString());
    assertEquals(app.getString(R.string.available_ram) + ": 1.5 GB",
        ((TextView) booster.findViewById(R.id.available_ram)).getText().toString());

    seeAd.performClick();
    // Runs everything the click posted, ad callbacks included, before isFinishing is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(booster.isFinishing());
  }
}
