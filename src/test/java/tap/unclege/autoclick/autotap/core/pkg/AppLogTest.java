/*
 * Checks two helpers: AppLog's in-memory ring of recent formatted lines and AutoLock's reporting
 * of locks held too long. Both tests run with MountedStorageShadow installed as a Robolectric
 * shadow.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tap.unclege.autoclick.autotap.core.b.MountedStorageShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorageShadow.class)
public class AppLogTest {

    /**
     * The ring keeps the last 100 formatted lines, oldest first; a message without arguments is
     * kept as given and a Throwable adds its stack trace. (Other threads of the app log too.)
     */
    @Test
    public void recentLogsKeepTheLastHundredLines() {
        // 150 lines overflow the 100-line ring, so at least the first 50 must have been dropped.
        for (int i = 0; i < 150; i++) {
            AppLog.debug("Ring", "line %d", i);
        }
        // The message has a bare percent sign, which survives only because a message without
        // arguments is kept as given.
        AppLog.error("Ring", "100% done", new IllegalStateException("boom"));
        String[] logs = AppLog.getRecentLogs();
        assertEquals(100, logs.length);
        List<String> ring = new ArrayList<>();
        for (String line : logs) {
            // Only this test's tag is kept, since lines from other threads may take some of the
            // slots.
            if (line.contains("/Ring: ")) {
                ring.add(line);
            }
        }
        String last = ring.get(ring.size() - 1);
        assertTrue(last, last.contains(" E/Ring: 100% done\njava.lang.IllegalStateException: boom"));
        // The last entry is the error line, leaving ring.size() - 1 debug lines that end at 149;
        // 99 debug lines, for example, give a first line of 150 - 99 = 51.
        int first = 150 - (ring.size() - 1);
        assertTrue(first >= 50);
        for (int i = 0; i < ring.size() - 1; i++) {
            assertTrue(ring.get(i), ring.get(i).endsWith(" D/Ring: line " + (first + i)));
        }
    }

    /**
     * In a debug build a lock held past its threshold is reported until it is released.
     */
    @Test
    public void autoLockReportsALongHold() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Long-hold reporting applies in debug builds, so the debuggable flag is set on the
        // application before the lock is created.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Waiting for two reports shows the listener keeps firing while the lock stays held; with
        // a 100 ms threshold they should arrive well within five seconds.
        final CountDownLatch reports = new CountDownLatch(2);
        AutoLock lock = new AutoLock("test", 100L, new AutoLock.HoldListener() {
            @Override
            public void onHeld(long duration) {
                reports.countDown();
            }
        });
        lock.lock();
        try {
            assertTrue(reports.await(5, TimeUnit.SECONDS));
        } finally {
            lock.unlock();
        }
        // After unlock the lock must be free again, so tryLock succeeds at once.
        assertTrue(lock.tryLock());
        lock.unlock();
    }
}
