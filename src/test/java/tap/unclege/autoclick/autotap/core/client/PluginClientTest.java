package tap.unclege.autoclick.autotap.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.activity.ProcessRecord;
import tap.unclege.autoclick.autotap.core.activity.Svr;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.pkg.BroadcastRedirect;

/**
 * Starting a plugin process: the activity manager calls init_process on the slot's stub provider,
 * which makes the process's client; the client then attaches the plugin on the main thread.
 * This JVM can load a plugin with no code of its own, not one whose classes are in its dex.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final VirtualActivityManager vam = VirtualActivityManager.getInstance();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Svr.start(tmp);
    }

    @After
    public void tearDown() throws Exception {
        Svr.stop();
    }

    @Test
    public void initProcessMakesTheClientWhichAttachesThePlugin() throws Exception {
        String pkg = Svr.install(tmp, "com.example.client", "<application/>");

        ProcessRecord record = vam.initProcess(pkg, pkg + ":work", UserIdUtil.getUserId());
        PluginClient client = PluginClient.get();
        assertEquals(Process.myPid(), record.pid);
        assertSame(client, record.client.asBinder());
        assertEquals(app.getPackageName() + ".SVR", ProcessType.getCurrentProcessName());

        // attached on the main thread: the process takes the plugin's process name
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pkg + ":work", ProcessType.getCurrentProcessName());
        assertEquals(PluginPackageManager.getInstance().getPluginUid(pkg), ActivityLauncher.INSTANCE.getFakeUid());
    }

    @Test
    public void aPluginWhoseCodeCannotLoadIsReportedAndItsProcessKilled() throws Exception {
        String pkg = Svr.install(tmp, "com.example.broken", "<application android:name=\".App\"/>");
        ShadowProcess.clearKilledProcesses();

        vam.initProcess(pkg, pkg, UserIdUtil.getUserId());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent crash = sent.get(sent.size() - 1);
        assertEquals(BroadcastRedirect.actionCrash, crash.getAction());
        assertEquals(pkg, crash.getStringExtra(ExtraKeys.packageKey));
        assertEquals(pkg, crash.getStringExtra(ExtraKeys.processNameKey));
    }
}
