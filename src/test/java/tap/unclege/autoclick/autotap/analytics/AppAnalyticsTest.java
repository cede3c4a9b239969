/*
 * Checks AppAnalytics and MainApplication by reading back the hits, keys, logs and exceptions that
 * the Tracker and Crashlytics classes record. Records pile up across tests, so each test reads
 * only the newest entry or the entries added after a size it took first. The grace-period test
 * replaces AppAnalytics' private scheduler with one that runs end tasks at once, and holds the
 * packageStats lock so that a pause's end task meets a resume.
 */
package tap.unclege.autoclick.autotap.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tap.unclege.autoclick.autotap.MainApplication;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.PluginInfo;

/**
 * Events reach the tracker, the poke job runs every 8 h, crash reports carry the plugin's
 * details.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAnalyticsTest {
  private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

  @Test
  public void eventsReachTheTrackerAndThePokeJobRunsEvery8Hours() {
    AppAnalytics.INSTANCE.trackAppSelected("com.fiveamp.pickcrafterapp");
    List<Map<String, String>> hits = Tracker.getHits();
    // Hits from earlier tests remain, so only the newest one is read.
    Map<String, String> hit = hits.get(hits.size() - 1);
    // &ec, &ea and &el are the event category, action and label fields of a Google Analytics hit.
    assertEquals("App", hit.get("&ec"));
    assertEquals("app_selected", hit.get("&ea"));
    assertEquals("com.fiveamp.pickcrafterapp", hit.get("&el"));

    // Nothing in this test schedules a job, so job id 1 must already exist from the application's
    // own startup.
    JobInfo poke = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
    // 8 * 60 * 60 * 1000 = 28,800,000 ms.
    assertEquals(8 * 60 * 60 * 1000L, poke.getIntervalMillis());
    assertEquals(PokeJobService.class.getName(), poke.getService().getClassName());
    // Returning false from onStartJob tells JobScheduler the work is already done, so no
    // jobFinished call is expected.
    assertFalse(Robolectric.setupService(PokeJobService.class).onStartJob(null));
    PokeService service = Robolectric.setupService(PokeService.class);
    // Given a null intent and start id 1, the service must stop itself.
    service.onStartCommand(null, 0, 1);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void pluginSessionsAreTrackedFromTheActivityManagersCallbacks() {
    ComponentName screen = new ComponentName("com.fiveamp.pickcrafterapp", "com.fiveamp.pickcrafterapp.Main");
    int before = Tracker.getHits().size();
    // A resume in a package with no open session yields an app_launched event first, then a
    // screenview named screen_ followed by the activity's class name.
    VirtualActivityManager.getInstance().onActivityResumed(0, screen, null);
    // The sublist starting at the earlier size holds only this call's hits, in order.
    List<Map<String, String>> hits = Tracker.getHits().subList(before, Tracker.getHits().size());
    assertEquals("app_launched", hits.get(0).get("&ea"));
    assertEquals("com.fiveamp.pickcrafterapp", hits.get(0).get("&el"));
    assertEquals("screenview", hits.get(1).get("&t"));
    assertEquals("screen_com.fiveamp.pickcrafterapp.Main", hits.get(1).get("&cd"));
  }

  @Test
  public void aResumeWithinTheGracePeriodContinuesTheSession() throws Exception {
    ComponentName screen = new ComponentName("com.example.grace", "com.example.grace.Main");
    VirtualActivityManager manager = VirtualActivityManager.getInstance();
    int before = Tracker.getHits().size();
    manager.onActivityResumed(0, screen, null);
    manager.onActivityPaused(0, screen, null);
    manager.onActivityResumed(0, screen, null);
    // A pause followed at once by a resume keeps the session open, so there is a single
    // app_launched.
    assertEquals(1, count(before, "&ea", "app_launched"));

    // End tasks run at once; this one starts and waits for the lock when the resume comes.
    Object scheduler = ReflectionHelpers.getField(AppAnalytics.INSTANCE, "scheduler");
    // Every delayed task is moved to delay 0 but stays on the one worker thread, so tasks still
    // run one at a time in the order they were scheduled.
    ScheduledThreadPoolExecutor atOnce = new ScheduledThreadPoolExecutor(1) {
      @Override public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return super.schedule(task, 0, unit);
      }
    };
    ReflectionHelpers.setField(AppAnalytics.INSTANCE, "scheduler", atOnce);
    Object stats = ReflectionHelpers.getField(AppAnalytics.INSTANCE, "packageStats");
    try {
      // This thread already owns the monitor, so the resume can still enter any block synchronized
      // on stats. The 200 ms sleep gives the worker time to reach the lock first.
      synchronized (stats) {
        manager.onActivityPaused(0, screen, null);
        Thread.sleep(200);
        manager.onActivityResumed(0, screen, null);
      }
      // An empty task on the single worker completes only after every earlier task, so get() waits
      // until the end task has run.
      atOnce.submit(() -> { }).get();
      // The end task ran after the resume, so it must not close the session or send a stay_time
      // timing.
      assertEquals(0, count(before, "&utv", "stay_time"));
      manager.onActivityPaused(0, screen, null);
      atOnce.submit(() -> { }).get();
      // A pause with no resume then ends the session: one stay_time hit, and still only the first
      // app_launched.
      assertEquals(1, count(before, "&utv", "stay_time"));
      assertEquals(1, count(before, "&ea", "app_launched"));
    } finally {
      // AppAnalytics.INSTANCE outlives the test, so the original scheduler is put back even when
      // an assertion fails.
      ReflectionHelpers.setField(AppAnalytics.INSTANCE, "scheduler", scheduler);
      atOnce.shutdown();
    }
  }

  private static int count(int from, String key, String value) {
    List<Map<String, String>> hits = Tracker.getHits();
    int n = 0;
    for (Map<String, String> hit : hits.subList(from, hits.size())) {
      // A hit counts only if the key holds the value and some field names the grace package, so
      // hits from other packages and tests are skipped.
      n += value.equals(hit.get(key)) && hit.containsValue("com.example.grace") ? 1 : 0;
    }
    return n;
  }

  @Test
  public void crashReportCarriesThePluginDetails() {
    PluginInfo info = new PluginInfo();
    info.process = "com.fiveamp.pickcrafterapp";
    info.method = "onCreate";
    info.args = "[null]";
    Throwable crash = new IllegalStateException("boom");
    // The last two arguments are the client's and SVR's log lines. Each must be logged after its
    // own start marker.
    app.reportException("com.fiveamp.pickcrafterapp", info, crash, new String[]{"client line"}, new String[]{"svr line"});

    Map<String, String> keys = Crashlytics.getKeys();
    assertEquals("com.fiveamp.pickcrafterapp", keys.get("package"));
    assertEquals("com.fiveamp.pickcrafterapp", keys.get("process"));
    assertEquals("onCreate", keys.get("method"));
    assertEquals("[null]", keys.get("args"));
    List<String> logs = Crashlytics.getLogs();
    // lastIndexOf is used because logs accumulate across tests, so the line must follow the newest
    // marker.
    assertTrue(logs.lastIndexOf("client line") > logs.lastIndexOf("=========== crash log start ==========="));
    assertTrue(logs.lastIndexOf("svr line") > logs.lastIndexOf("=========== SVR log start ==========="));
    List<Throwable> exceptions = Crashlytics.getExceptions();
    // Throwable does not override equals, so this requires the very same instance as the last
    // exception recorded.
    assertEquals(crash, exceptions.get(exceptions.size() - 1));
  }
}
