/*
 * Drives SplashActivity on Robolectric's paused main looper and checks which activity it starts,
 * and when, by reading starts one at a time from the shadow application. Every check advances the
 * looper clock in steps, so each assertion sees only what the elapsed time has released.
 */
package tap.unclege.autoclick.autotap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * The splash opens MainActivity after 3000 ms on the first launch, 800 ms later on, and
 * not while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void opensMainAfterTheFirstOrLaterLaunchDelayAndPauseCancels() {
    ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class);
    // The first setup counts as a first launch, so the delay is 3000 ms, and the splash finishes
    // itself after starting MainActivity.
    assertOpensMainAfter(3000, first::setup);
    assertTrue(first.get().isFinishing());

    // Once MainActivity has been set up, later splashes are expected to use the shorter 800 ms
    // delay.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertOpensMainAfter(800, Robolectric.buildActivity(SplashActivity.class)::setup);

    ActivityController<SplashActivity> paused = Robolectric.buildActivity(SplashActivity.class).setup().pause();
    // 5000 ms is well past both delays, so any start still armed during the pause would show up
    // here.
    shadowOf(Looper.getMainLooper()).idleFor(5000, TimeUnit.MILLISECONDS);
    assertNull(shadowOf(app).getNextStartedActivity());
    // Resuming restarts the full 800 ms from the resume, rather than counting the time spent
    // paused.
    assertOpensMainAfter(800, paused::resume);
  }

  /**
   * The delay runs from the resume, somewhere between the two clock readings.
   */
  private void assertOpensMainAfter(long delay, Runnable resume) {
    long before = SystemClock.uptimeMillis();
    resume.run();
    long after = SystemClock.uptimeMillis();
    // Worked example: with delay 800 and before = after = 100, nothing may have started by 899 and
    // MainActivity must have started by 900. The one-millisecond gap below before + delay allows
    // for the clock moving during the resume.
    waitUntil(before + delay - 1);
    assertNull(shadowOf(app).getNextStartedActivity());
    waitUntil(after + delay);
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  private static void waitUntil(long uptime) {
    // idleFor advances the looper clock. When the target time has already passed, nothing is run.
    long now = SystemClock.uptimeMillis();
    if (uptime > now) {
      shadowOf(Looper.getMainLooper()).idleFor(uptime - now, TimeUnit.MILLISECONDS);
    }
  }
}
