package tap.unclege.autoclick.autotap.core.pkg;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import tap.unclege.autoclick.autotap.core.AppInfo;

/**
 * An auto lock that reports if lock is held for too long (possible deadlock).
 */
public class AutoLock extends ReentrantLock {
    /**
     * A single shared scheduler thread runs the hold reports for every AutoLock instance.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    private final long thresholdMs;      // threshold before report
    private final String name;            // name of Lock
    private final HoldListener listener;  // report listener
    private String lockCaller;           // caller who enter the lock
    private ScheduledFuture<?> watchTask;// scheduled report task
    private long lockedAt;
    private Runnable reporter =          // inner report task
            new Runnable() {
                @Override
                public void run() {
                    long duration = System.currentTimeMillis() - lockedAt;
                    AppLog.debug("AutoLock", "[%s] lock being hold by %s for more then %d ms",
                            name, lockCaller, duration);

                    if (listener != null)
                        listener.onHeld(duration);
                }
            };

    public AutoLock(String name, long thresholdMs, HoldListener listener) {
        this.name = name;
        // A low value is raised to the floor, so thresholdMs of 100 becomes 500 and 2000 stays
        // 2000.
        this.thresholdMs = Math.max(500L, thresholdMs); // threshold is at least 500ms
        this.listener = listener;

        AppLog.debug("AutoLock", "created: %s, %d, %s", this.name, this.thresholdMs, this.listener);
    }

    @Override
    public void lock() {
        super.lock();
        // The watchdog runs only in debug builds; release builds behave like a plain
        // ReentrantLock.
        if (AppInfo.isDebug()) {
            // On a reentrant lock a previous watch may still be scheduled, and it is replaced so
            // that only one reporter runs per lock.
            cancelWatch();
            try {
                StackTraceElement[] traces = Thread.currentThread().getStackTrace();
                // Frame 3 is taken as the caller of lock(); any extra frame between the caller and
                // this method changes which site is reported.
                lockCaller = String.format(Locale.ENGLISH, "%s:%d %s()", traces[3].getFileName(),
                        traces[3].getLineNumber(), traces[3].getMethodName());
                // The report repeats every threshold while the lock is held. With 500 ms it fires
                // at 500, 1000, 1500 ms and so on until unlock.
                watchTask = scheduler.scheduleAtFixedRate(reporter, thresholdMs,
                        thresholdMs, TimeUnit.MILLISECONDS);
                lockedAt = System.currentTimeMillis();
            } catch (Exception e) {
                AppLog.error("AutoLock", "lock with exception %s", e);
            }
        }
    }


    @Override
    public void unlock() {
        // Any unlock, including an inner reentrant one, stops the watch even if the outer hold
        // continues.
        if (AppInfo.isDebug()) {
            cancelWatch();
        }
        super.unlock();
    }

    private void cancelWatch() {
        if (watchTask != null) {
            // Passing true interrupts a report that is already running.
            watchTask.cancel(true);
            watchTask = null;
            lockedAt = 0;
            lockCaller = null;
        }
    }

    public interface HoldListener {
        /**
         * called when lock is hold by one thread for more then <tt>duration</tt> ms
         *
         * @param duration time in ms the lock has been held
         */
        void onHeld(long duration);
    }
}
