/*
 * Turns app and plugin activity into Google Analytics hits and gathers crash context for
 * Crashlytics. init builds the GA tracker, swaps in a fresh Crashlytics tracker, subscribes to
 * ActivityLauncher callbacks and schedules a periodic poke through JobScheduler on Lollipop and
 * later or AlarmManager below it. Resume and pause callbacks drive a per-package counter in
 * packageStats: the first resume of a package sends a launch event, and when the count falls to
 * zero a task on the single-thread scheduler sends the stay time five seconds later unless a
 * resume arrives first. Every GA send is wrapped in a catch, so a failure, including a null
 * gaTracker before init, never reaches the caller.
 */
package tap.unclege.autoclick.autotap.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tap.unclege.autoclick.autotap.core.activity.ActivityCallback;
import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.activity.ProcessRecord;
import tap.unclege.autoclick.autotap.core.b.PluginInfo;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.util.PremiumSupport;

/**
 * Singleton that sends usage events through gaTracker and crash details through tracker. init must
 * run before the events are sent; crash details reach the tracker in every process, even where
 * init has not run.
 */
public enum  AppAnalytics
{
    /**
     * Sole instance; all the state below lives on it for the life of the process.
     */
    INSTANCE;

    /**
     * Labels used as the GA event category; toString returns the label rather than the constant
     * name, so callers pass Category.X.toString().
     */
    public enum Category
    {
        INSTALL("Install"),
        AD("Ad"),
        APP("App"),
        FEATURE("Feature"),
        EVENT("Event"),
        LOCKSCREEN("Lockscreen");

        private final String label;

        Category(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * Variable names for GA timing hits, read through toString.
     */
    private enum TimingKey
    {
        INSTALL_TIME("install_time"),
        STAY_TIME("stay_time");

        private final String value;

        TimingKey(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }

    /**
     * Action strings for GA event hits.
     */
    private static class EventNames
    {
        static String appInstalled = "app_installed";
        static String appInstallFailed = "app_install_failed";
        static String appSelected = "app_selected";
        static String appLaunched = "app_launched";
        static String appCrash = "app_crash";

        static String poke = "poke";
        static String eventCreate = "event_create";
        static String eventReset = "event_reset";
        static String eventPlay = "event_play";
        static String eventPause = "event_pause";
        static String eventEnd = "event_end";

        static String getPremiumSpeed = "get_premium_speed";
        static String getPremiumRepeat = "get_premium_repeat";
        static String getPremiumEvent = "get_premium_event";

        static String getHostPlugin = "get_host_plugin";

        static String lockscreenShow = "lockscreen_show";
        static String lockscreenHide = "lockscreen_hide";
        static String lockscreenPresent = "lockscreen_present";
        static String lockscreenCancelled = "lockscreen_cancelled";
        static String lockscreenEnterUserEnable = "lockscreen_enter_user_enable";
        static String lockscreenLeaveUserEnable = "lockscreen_leave_user_enable";
    }

    private static class BundleKeys
    {
        static String packageName = "package_name";
    }

    private final static String TAG = AppAnalytics.class.getSimpleName();

    /**
     * Shared as the job id and as the PendingIntent request code, so the cancel calls in init
     * match what an earlier init scheduled.
     */
    private static final int POKE_JOB_ID = 1;
    // 8 hours
    private static final long POKE_JOB_PERIOD = 28800000L;

    /**
     * Must run before the track methods can send anything, since gaTracker stays null until here;
     * calling it again rebuilds both trackers, registers another callback and reschedules the
     * poke.
     */
    public void init(Context context)
    {
        // Keeps the application context so the tracker and the scheduled poke are not tied to a
        // short-lived activity context.
        appContext = context.getApplicationContext();

        gaTracker = GoogleAnalytics.getInstance(appContext).newTracker("UA-00000000-0");
        gaTracker.enableExceptionReporting(false);
        gaTracker.enableAdvertisingIdCollection(false);
        gaTracker.enableAutoActivityTracking(true);

        // Replaces the tracker created at field initialization; CrashlyticsTracker.init skips
        // Fabric set-up once it has been done in the process.
        tracker = new CrashlyticsTracker();
        tracker.init(appContext);

        // Resume and pause feed the per-package counters and screen hits; create and destroy are
        // only logged.
        ActivityLauncher.INSTANCE.registerCallback(new ActivityCallback.ActivityCallbackStub()
        {
            @Override
            public void onActivityCreated(ComponentName component, int pid) throws RemoteException
            {
                AppLog.info(TAG, "onActivityCreated %s", component);
            }

            @Override
            public void onActivityResumed(ComponentName component, int pid) throws RemoteException
            {
                AppLog.info(TAG, "onActivityResumed %s", component);
                // Counting comes before the screen hit, so the launch event of a new session is
                // sent ahead of its first screen view.
                incrementPackageActivity(component.getPackageName());
                trackPluginScreen(component);
            }

            @Override
            public void onActivityPaused(ComponentName component, int pid) throws RemoteException
            {
                AppLog.info(TAG, "onActivityPaused %s", component);
                // The matching decrement; reaching zero starts the five-second end timer.
                decrementPackageActivity(component.getPackageName());
            }

            @Override
            public void onActivityDestroyed(ComponentName component, int pid) throws RemoteException
            {
                AppLog.info(TAG, "onActivityDestroyed %s", component);
            }
        });

        // Schedule the periodic poke
        try
        {
            // JobScheduler needs API 21, so older devices fall back to a repeating alarm; any
            // exception from either path is swallowed so init still finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                JobInfo.Builder builder = new JobInfo.Builder(POKE_JOB_ID, new ComponentName(appContext.getPackageName(), PokeJobService.class.getName()));
                builder.setPeriodic(POKE_JOB_PERIOD)
                        .setPersisted(true)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                JobInfo jobInfo = builder.build();

                JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // cancelAll clears every job this app holds with JobScheduler, not only
                // POKE_JOB_ID, before the poke job is scheduled again; setPersisted keeps it
                // across reboots.
                jobScheduler.cancelAll();
                jobScheduler.schedule(jobInfo);
            }
            else
            {
                Intent intent = new Intent(appContext, PokeService.class);
                // Flags 0 with the same request code let getService return a PendingIntent
                // matching one from an earlier init, which cancel then removes.
                PendingIntent pendingIntent = PendingIntent.getService(appContext, POKE_JOB_ID, intent, 0);

                AlarmManager manager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
                manager.cancel(pendingIntent);
                // ELAPSED_REALTIME does not wake the device; the first poke is due now and later
                // ones about every POKE_JOB_PERIOD, batched by the system.
                manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                        POKE_JOB_PERIOD, pendingIntent);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Only replaces appContext; unlike init it creates no tracker, registers no callback and
     * schedules nothing.
     */
    public void setAppContext(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /**
     * Sends an install event, then, if installTimes holds a start time for the package, a timing
     * hit of the elapsed milliseconds; for example a start of 1000 and a current time of 4000 give
     * 3000.
     */
    public void trackAppInstalled(final @NonNull String packageName)
    {
        AppLog.debug(TAG, "onAppInstalled %s", packageName);
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.INSTALL.toString())
                    .setAction(EventNames.appInstalled)
                    .setLabel(packageName).build());

            if (installTimes.containsKey(packageName))
            {
                long time = System.currentTimeMillis() - installTimes.get(packageName);
                gaTracker.send(new HitBuilders.TimingBuilder().setCategory(Category.INSTALL.toString()).setVariable(TimingKey.INSTALL_TIME.toString()).setValue(time).setLabel(packageName).build());
                // Removing the entry means a later install of the same package sends no timing
                // until a new start time is stored.
                installTimes.remove(packageName);
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    public void trackAppInstallFailed(String packageName)
    {
        AppLog.debug(TAG, "onAppInstallFailed %s", packageName);
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.INSTALL.toString())
                    .setAction(EventNames.appInstallFailed)
                    .setLabel(packageName).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * The Crashlytics log line sits outside the try, so it is written even when the GA hit fails.
     */
    public void trackScreen(String name)
    {
        AppLog.debug(TAG, "onScreen %s", name);
        try
        {
            gaTracker.setScreenName(name);
            gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        catch (Throwable ignored)
        {
        }

        tracker.log("SubScreen: " + name);
    }

    /**
     * Builds the screen name from the class name, so class com.example.Main gives
     * screen_com.example.Main, sends it as a GA screen view and stores the package and screen as
     * Crashlytics keys, so a later crash report shows the last resumed plugin screen.
     */
    public void trackPluginScreen(ComponentName component)
    {
        AppLog.debug(TAG, "onPluginScreen %s", component);
        String screen = String.format("screen_%s", component.getClassName());
        try
        {
            gaTracker.setScreenName(screen);
            gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        catch (Throwable ignored)
        {
        }

        tracker.setKeyValue("Plugin", component.getPackageName());
        tracker.setKeyValue("Screen", screen);
        tracker.log("Screen: " + screen);
    }

    public void trackAppSelected(String packageName)
    {
        AppLog.debug(TAG, "onAppSelected %s", packageName);
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.APP.toString())
                    .setAction(EventNames.appSelected)
                    .setLabel(packageName).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Called only from incrementPackageActivity at the start of a package session.
     */
    private void trackAppLaunched(String packageName)
    {
        AppLog.debug(TAG, "onAppLaunched %s", packageName);
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.APP.toString())
                    .setAction(EventNames.appLaunched)
                    .setLabel(packageName).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Sends a fatal exception hit whose description is the stack trace, plus an app_crash event,
     * then hands the details to logCrashDetails; packageName and info must be non-null, since
     * logCrashDetails reads them outside any try.
     */
    public void trackException(String packageName, PluginInfo info, Throwable throwable, String[] log, String[] svrLog)
    {
        AppLog.debug(TAG, "onException %s", Arrays.toString(throwable.getStackTrace()));
        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.packageName, packageName);
        try
        {
            gaTracker.send(new HitBuilders.ExceptionBuilder().setDescription(Arrays.toString(throwable.getStackTrace())).setFatal(true).build());
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.APP.toString())
                    .setAction(EventNames.appCrash)
                    .setLabel(packageName)
                    .build());
        }
        catch (Throwable ignored)
        {
        }

        logCrashDetails(packageName, info, throwable, log, svrLog);
    }

    /**
     * time is the session length in milliseconds measured at the last pause, not when the delayed
     * task runs.
     */
    private void trackPluginEnded(String packageName, long time)
    {
        AppLog.debug(TAG, "onPluginEnded %s for %d ms", packageName, time);
        try
        {
            gaTracker.send(new HitBuilders.TimingBuilder().setCategory(Category.APP.toString())
                    .setVariable(TimingKey.STAY_TIME.toString())
                    .setValue(time)
                    .setLabel(packageName).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Writes only a debug log line; no hit is sent.
     */
    public void trackPoke()
    {
        AppLog.debug(TAG, "onPoke");
    }

    public void trackEventRecord()
    {
        AppLog.debug(TAG, "onEventRecord");
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.EVENT.toString()).setAction(EventNames.eventCreate).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    public void trackEventReset()
    {
        AppLog.debug(TAG, "onEventReset");
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.EVENT.toString()).setAction(EventNames.eventReset).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    public void trackEventPlay(String packageName)
    {
        AppLog.debug(TAG, "onEventPlay");
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.EVENT.toString()).setAction(EventNames.eventPlay).setLabel(packageName).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    public void trackEventPause()
    {
        AppLog.debug(TAG, "onEventPause");
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.EVENT.toString()).setAction(EventNames.eventPause).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Writes only a debug log line; no hit is sent.
     */
    public void trackEventEnd()
    {
        AppLog.debug(TAG, "onEventEnd");
    }

    /**
     * Maps the feature to an action name, falling back to Unknown for any other value, and labels
     * the hit now or later from the flag.
     */
    public void trackPremiumFeature(PremiumSupport.PremiumFeature feature, boolean now)
    {
        AppLog.debug(TAG, "onGetPremiumFor %s %b", feature, now);
        try
        {
            String name = "Unknown";
            switch (feature)
            {
                case Speed:
                    name = EventNames.getPremiumSpeed;
                    break;
                case Repeat:
                    name = EventNames.getPremiumRepeat;
                    break;
                case Event:
                    name = EventNames.getPremiumEvent;
                    break;

                default:
                    break;
            }
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.AD.toString()).setAction(name).setLabel(now ? "now" : "later").build());
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * The label records the choice as install or play.
     */
    public void trackHostPluginDialog(boolean install)
    {
        AppLog.debug(TAG, "onDialogInstallHostPlugin %b", install);
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.FEATURE.toString()).setAction(EventNames.getHostPlugin).setLabel(install ? "install" : "play").build());
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Free-form variant: the caller's name and action become the event action and label.
     */
    public void trackCustomDialog(String name, String action)
    {
        AppLog.debug(TAG, "onCustomDialog %s %s", name, action);
        try
        {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(Category.FEATURE.toString()).setAction(name).setLabel(action).build());
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Per-package session state, guarded by the packageStats monitor: how many activities are
     * resumed, when the session began and the pending end task, if any.
     */
    private static class PackageStats
    {
        AtomicInteger activeCount;
        long startTime;
        ScheduledFuture pendingTask;

        PackageStats()
        {
            activeCount = new AtomicInteger(0);
            // startTime is fixed when the first resume of a session creates the entry and is kept
            // across quick pause and resume pairs.
            startTime = System.currentTimeMillis();
        }

        int incrementActiveCount()
        {
            return activeCount.incrementAndGet();
        }

        int decrementActiveCount()
        {
            return activeCount.decrementAndGet();
        }
    }

    /**
     * Example: activity A resumes, the count goes 0 to 1 and a launch event is sent; A pauses, the
     * count goes 1 to 0 and an end task is due in 5 s; B of the same package resumes 2 s later,
     * the task is cancelled and the count goes 0 to 1 with no launch event; B pauses and 5 s later
     * the stay time is sent and the entry removed.
     */
    private void incrementPackageActivity(String packageName)
    {
        AppLog.info(TAG, "packageActivityIncrement %s", packageName);
        // A null or empty name throws IllegalArgumentException before the map is touched.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "invalid package name");

        synchronized (packageStats)
        {
            PackageStats stats = packageStats.get(packageName);
            if (stats == null)
            {
                stats = new PackageStats();
                packageStats.put(packageName, stats);
            }

            // A resume within 5 seconds of the last pause cancels the pending end, so the session
            // continues with its original startTime and sends no second launch event.
            if (stats.pendingTask != null)
            {
                stats.pendingTask.cancel(true);
                stats.pendingTask = null;
            }
            else if (stats.activeCount.intValue() == 0)
            {
                trackAppLaunched(packageName);
            }

            // The count rises only after the checks, so the zero test above sees the value from
            // before this resume.
            stats.incrementActiveCount();
        }
    }

    /**
     * A pause with no entry, such as one whose resume was never seen or whose session already
     * ended, is logged and ignored.
     */
    private void decrementPackageActivity(final String packageName)
    {
        AppLog.info(TAG, "packageActivityDecrement %s", packageName);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "invalid package name");

        synchronized (packageStats)
        {
            final PackageStats stats = packageStats.get(packageName);
            if (stats == null)
            {
                AppLog.warn(TAG, "packageActivityDecrement with invalid package %s", packageName);
                return;
            }

            // Measured now so the reported stay excludes the five-second wait; with startTime 0
            // and a pause at 60000, 60000 is sent even though the task runs at 65000.
            final long time = System.currentTimeMillis() - stats.startTime;

            // The plugin counts as ended only if no activity of it resumes within 5 seconds
            if (stats.decrementActiveCount() == 0)
            {
                // Scheduled while the lock is held, so a resume cannot come between the drop to
                // zero and pendingTask being set; a count that falls below zero schedules nothing.
                stats.pendingTask = scheduler.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (packageStats)
                        {
                            // A resume that came while this task waited for the lock could not
                            // cancel it, and the session goes on.
                            if (stats.activeCount.intValue() > 0)
                            {
                                return;
                            }
                            // Removing the entry means the next resume starts a fresh session with
                            // a new startTime and another launch event.
                            trackPluginEnded(packageName, time);
                            packageStats.remove(packageName);
                        }
                    }
                }, 5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * A null info logs nothing; the split directory fields exist only from API 21, hence the
     * version check.
     */
    private void logApplicationInfo(String prefix, ApplicationInfo info)
    {
        if (info != null)
        {
            tracker.log(String.format("%s sourceDir: %s", prefix, info.sourceDir));
            tracker.log(String.format("%s publicSourceDir: %s", prefix, info.publicSourceDir));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                tracker.log(String.format("%s splitSourceDirs: %s", prefix, Arrays.toString(info.splitSourceDirs)));
                tracker.log(String.format("%s splitPublicSourceDirs: %s", prefix, Arrays.toString(info.splitPublicSourceDirs)));
            }
        }
    }

    /**
     * Finds the crashed package among ApkVerifier's installed packages, stores its version and
     * logs its paths from both sources, then records the plugin keys, every process record, the
     * crash log and the SVR log between markers, and last the exception itself.
     */
    private void logCrashDetails(String packageName, PluginInfo info, Throwable throwable, String[] log, String[] svrLog)
    {
        for (PackageInfo packageInfo : ApkVerifier.getInstance().getInstalledPackages(0))
        {
            if (!packageName.equals(packageInfo.packageName))
            {
                continue;
            }

            // Keeps the version name up to its first space, so 2.1.0 beta becomes 2.1.0; a null
            // name becomes empty.
            String version = Strings.nullToEmpty(packageInfo.versionName).replaceAll(" .*", "");
            tracker.setKeyValue("plugin_version", version);

            try
            {
                if (packageInfo.applicationInfo != null)
                {
                    logApplicationInfo("PluginManager", packageInfo.applicationInfo);
                }

                // Throws when the system package manager does not know the package; the catch
                // drops that and keeps the PluginManager lines already logged.
                logApplicationInfo("PackageManager", ApkVerifier.getInstance().getPackageManager().getApplicationInfo(packageName, 0));
            }
            catch (Exception ignored)
            {
            }

            // Only the first matching package is used.
            break;
        }

        tracker.setKeyValue("package", packageName);
        tracker.setKeyValue("process", info.process);
        tracker.setKeyValue("method", info.method);
        tracker.setKeyValue("args", info.args);
        tracker.log(String.format("method: %s", info.method));
        tracker.log(String.format("args: %s", info.args));

        tracker.log("=========== crash log start ===========");
        for (ProcessRecord record : ActivityLauncher.INSTANCE.getProcessRecords())
        {
            tracker.log(record.describe());
        }

        // Null log arrays skip their lines, but the start and finish markers are still written.
        if (log != null)
        {
            for (String text : log)
            {
                tracker.log(text);
            }
        }
        tracker.log("=========== crash log finish ===========");

        tracker.log("=========== SVR log start ===========");
        if (svrLog != null)
        {
            for (String text : svrLog)
            {
                tracker.log(text);
            }
        }
        tracker.log("=========== SVR log finish ===========");

        // Recorded last so the keys and log lines set above are already in place when Crashlytics
        // takes the exception.
        tracker.logException(throwable);
    }

    private Context appContext;
    /**
     * Single thread that runs the delayed session-end tasks from decrementPackageActivity.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Install start times in milliseconds keyed by package name; trackAppInstalled reads and
     * removes them.
     */
    private Map<String, Long> installTimes = new HashMap();

    private Tracker gaTracker;
    /**
     * Created with the instance so crash logging works before init; init replaces it.
     */
    private AnalyticsTracker tracker = new CrashlyticsTracker();

    /**
     * Serves as the lock for all session bookkeeping as well as the map itself, since HashMap is
     * not synchronized on its own.
     */
    private final Map<String, PackageStats> packageStats = new HashMap();
}
