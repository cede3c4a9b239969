/*
 * Covers two parts of CoreService's package. The first is the keep-alive cycle: CoreService goes
 * foreground with NOTIFY_ID and starts ForegroundService, which shows the same notification id and
 * stops itself, and after destroy its shadow reports the notification as to be removed. The second
 * is that NotificationListener is declared under the system's bind permission and logs each
 * callback to AppLog.
 */
package tap.unclege.autoclick.autotap.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.List;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Keep-alive of the SVR process, and the notification listener the system binds.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    @Test
    public void keepAliveGoesForegroundAndForegroundServiceClearsTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        // startKeepAlive runs on the instance that create() registered, which is why the service
        // is created first.
        CoreService.getInstance().startKeepAlive();

        ShadowService shadowCore = shadowOf(core.get());
        assertEquals(ForegroundService.NOTIFY_ID, shadowCore.getLastForegroundNotificationId());
        // The only started service is ForegroundService, taken with its Intent so it can be built
        // below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());

        // Built from the Intent CoreService sent, so the service receives exactly what keep-alive
        // passed to it.
        ServiceController<ForegroundService> fg = Robolectric.buildService(ForegroundService.class, started).create();
        ShadowService shadowFg = shadowOf(fg.get());
        assertEquals(ForegroundService.NOTIFY_ID, shadowFg.getLastForegroundNotificationId());
        // Runs one second of main-looper time, within which ForegroundService must stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowFg.isStoppedBySelf());
        fg.destroy();
        // Destroying ForegroundService asks for the notification to be removed.
        assertTrue(shadowFg.getNotificationShouldRemoved());

        CoreService.getInstance().stopKeepAlive();
        assertTrue(shadowCore.isForegroundStopped());
        // Stopping keep-alive takes CoreService out of the foreground without asking for the
        // notification to be removed.
        assertFalse(shadowCore.getNotificationShouldRemoved());
        core.destroy();
        // Destroying CoreService clears the instance that getInstance returns.
        assertNull(CoreService.getInstance());
    }

    @Test
    public void notificationListenerIsDeclaredForTheSystemAndLogs() {
        Application app = RuntimeEnvironment.getApplication();
        // The query resolves against this app's manifest, limited to its own package.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("android.service.notification.NotificationListenerService").setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        assertEquals(NotificationListener.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", found.get(0).serviceInfo.permission);

        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        // Both callbacks accept null and log it, and the checks read the last two entries in
        // order.
        listener.onNotificationPosted(null);
        listener.onNotificationRemoved(null);
        String[] logs = AppLog.getRecentLogs();
        assertTrue(logs[logs.length - 2].endsWith("NotificationListener: onNotificationPosted: null"));
        assertTrue(logs[logs.length - 1].endsWith("NotificationListener: onNotificationRemoved: null"));
    }
}
