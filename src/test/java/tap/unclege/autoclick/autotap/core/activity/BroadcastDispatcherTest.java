/*
 * Checks BroadcastDispatcher against a Svr-booted activity manager, counting in-flight deliveries
 * through its private deliveries list. Each test installs a package whose one receiver, .Ping,
 * listens for com.example.PING, and enables and registers it with the dispatcher. Broadcasts are
 * sent through ActivityLauncher, then the main looper is stepped. runOneTask runs only the
 * dispatch, so a delivery can be seen pending, and idle lets the client run the receiver and
 * finish it.
 */
package tap.unclege.autoclick.autotap.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import tap.unclege.autoclick.autotap.core.b.UserIdUtil;

/**
 * A plugin's static receiver, registered in SVR, gets the broadcasts sent to the plugins. Its
 * process is one the activity manager starts in this JVM; the receiver's own class cannot load
 * here, so the client reports it done right away.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastDispatcherTest {
    private static final String RECEIVER = "<application><receiver android:name=\".Ping\"><intent-filter>"
            + "<action android:name=\"com.example.PING\"/></intent-filter></receiver></application>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final VirtualActivityManager vam = VirtualActivityManager.getInstance();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Svr.start(tmp);
    }

    @After
    public void tearDown() throws Exception {
        Svr.stop();
    }

    private String installRegistered(String packageName) throws Exception {
        Svr.install(tmp, packageName, RECEIVER);
        // as the package manager does once booted (its handler keeps the main looper of the first test)
        BroadcastDispatcher.getInstance().setEnabled(true);
        BroadcastDispatcher.getInstance().registerPackage(packageName);
        return packageName;
    }

    private void send(Intent intent) {
        ActivityLauncher.INSTANCE.dispatchBroadcast(app, intent, UserIdUtil.getUserId());
    }

    /**
     * The broadcasts handed to a plugin process and not finished yet.
     */
    private int pending() {
        // The private field is read by name, so renaming deliveries breaks this helper.
        List<?> deliveries = ReflectionHelpers.getField(BroadcastDispatcher.getInstance(), "deliveries");
        return deliveries.size();
    }

    @Test
    public void broadcastStartsTheProcessRunsTheReceiverAndFinishes() throws Exception {
        String pkg = installRegistered("com.example.bc.start");
        // With starting allowed, the dispatcher may start a plugin process that is not running.
        BroadcastDispatcher.getInstance().setMayStartProcess(true);

        send(new Intent("com.example.PING"));
        // the dispatcher's receiver: the process is started and the receiver scheduled in it
        main.runOneTask();
        // The receiver declares no process of its own, so both the package and the process name
        // are pkg.
        ProcessRecord record = vam.getProcessRecordByName(pkg, pkg);
        assertNotNull(record);
        assertEquals(1, pending());

        // the client attaches, runs the receiver and finishes the broadcast
        main.idle();
        assertEquals(0, pending());
    }

    @Test
    public void onlyRunningProcessesGetBroadcastsInNotDisturbModeAndSuspendedPackagesNone() throws Exception {
        String pkg = installRegistered("com.example.bc.quiet");
        // With starting off and no process running, the broadcast creates no process.
        BroadcastDispatcher.getInstance().setMayStartProcess(false);

        send(new Intent("com.example.PING"));
        main.idle();
        assertNull(vam.getProcessRecordByName(pkg, pkg));

        // Once the process has been started and the looper idled, the same broadcast is delivered:
        // one pending after the dispatch task.
        vam.initProcess(pkg, pkg, UserIdUtil.getUserId());
        main.idle();
        send(new Intent("com.example.PING"));
        main.runOneTask();
        assertEquals(1, pending());
        main.idle();

        // A suspended package gets no delivery even though its process runs. It is unsuspended
        // again so that only the component decides the next cases.
        vam.setPackageSuspended(pkg, true);
        send(new Intent("com.example.PING"));
        main.runOneTask();
        assertEquals(0, pending());
        vam.setPackageSuspended(pkg, false);

        // sent by name: only that receiver gets it
        send(new Intent().setComponent(new ComponentName(pkg, pkg + ".Other")));
        main.runOneTask();
        assertEquals(0, pending());
        // The explicit intent carries no action, yet the component match alone delivers it to
        // .Ping.
        send(new Intent().setComponent(new ComponentName(pkg, pkg + ".Ping")));
        main.runOneTask();
        assertEquals(1, pending());
        // Finishing the delivery empties the list of the shared dispatcher before the next test.
        main.idle();
        assertEquals(0, pending());
    }
}
