/*
 * Tests how a plugin process starts and what follows from it. initProcess asks the slot's stub
 * provider, running in this JVM, to make the PluginClient, and the attach it posts runs only when
 * the main looper is idled. The tests then check the process name and fake uid after attach, the
 * crash broadcast and kill when the plugin's application class cannot load, and a plugin activity
 * built on the plugin's own resources that finishes once its component is disabled.
 */
package tap.unclege.autoclick.autotap.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.activity.ProcessRecord;
import tap.unclege.autoclick.autotap.core.activity.Svr;
import tap.unclege.autoclick.autotap.core.activity.VirtualActivityManager;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.PluginClassLoader;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.b.ProcessType;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.install.PackageEnvironment;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;
import tap.unclege.autoclick.autotap.core.install.TestApks;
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

        // The client is made at once and reports this JVM's pid, but the process name stays at the
        // SVR name until the main looper runs the attach.
        ProcessRecord record = vam.initProcess(pkg, pkg + ":work", UserIdUtil.getUserId());
        PluginClient client = PluginClient.get();
        assertEquals(Process.myPid(), record.pid);
        assertSame(client, record.client.asBinder());
        assertEquals(app.getPackageName() + ".SVR", ProcessType.getCurrentProcessName());

        // attached on the main thread: the process takes the plugin's process name
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pkg + ":work", ProcessType.getCurrentProcessName());
        // After attach, ActivityLauncher uses the plugin's uid from the package manager as its
        // fake uid.
        assertEquals(PluginPackageManager.getInstance().getPluginUid(pkg), ActivityLauncher.INSTANCE.getFakeUid());
    }

    @Test
    public void aPluginWhoseCodeCannotLoadIsReportedAndItsProcessKilled() throws Exception {
        // The manifest names an application class .App, which this APK does not contain, so
        // attaching the plugin fails.
        String pkg = Svr.install(tmp, "com.example.broken", "<application android:name=\".App\"/>");
        // The plugin process shares this JVM's pid, so earlier kills are cleared to let wasKilled
        // show only this one.
        ShadowProcess.clearKilledProcesses();

        vam.initProcess(pkg, pkg, UserIdUtil.getUserId());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The crash report is the last broadcast sent. Its process name equals the package because
        // initProcess was given the package as the process name.
        Intent crash = sent.get(sent.size() - 1);
        assertEquals(BroadcastRedirect.actionCrash, crash.getAction());
        assertEquals(pkg, crash.getStringExtra(ExtraKeys.packageKey));
        assertEquals(pkg, crash.getStringExtra(ExtraKeys.processNameKey));
    }

    /**
     * A plugin activity whose class this JVM has.
     */
    public static class Game extends Activity {
    }

    @Test
    public void aPluginActivityRunsOnItsOwnResourcesAndFinishesOnResumeOnceDisabled() throws Exception {
        String pkg = "com.example.game";
        String game = Game.class.getName();
        // The launcher filter is what lets getLaunchIntent find Game, and the "title" string
        // resource is the one read back through the activity's resources.
        File apk = TestApks.build(tmp.getRoot(), pkg, "", "<application><activity android:name=\"" + game + "\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity></application>", "<string name=\"title\">Game title</string>");
        Svr.install(apk, pkg);
        // on a device the parent is the boot loader, which holds the framework; here it is the app's
        Map<String, ClassLoader> loaders = ReflectionHelpers.getStaticField(PackageEnvironment.class, "classLoaders");
        // Replaces the loader PackageEnvironment would build, with the app's loader as parent, so
        // Game, a class of this test, and the framework classes both resolve.
        loaders.put(pkg, new PluginClassLoader(apk.getPath(), PluginFiles.getDalvikCacheDir(pkg).getPath(), null, app.getClassLoader()));

        ActivityLauncher.INSTANCE.startActivity(PluginPackageManager.getInstance().getLaunchIntent(pkg));
        Intent stub = shadowOf(app).getNextStartedActivity();
        // Runs the posted attach of the plugin's process before the activity is built.
        shadowOf(Looper.getMainLooper()).idle();
        Instrumentation instrumentation = ReflectionHelpers.getField(Svr.activityThread(), "mInstrumentation");
        // The activity is built through the SVR ActivityThread's instrumentation from the stub's
        // class name and intent. The assertions that follow show it runs as the plugin's activity.
        Activity activity = instrumentation.newActivity(getClass().getClassLoader(), stub.getComponent().getClassName(), stub);
        ActivityController<Activity> controller = ActivityController.of(activity, stub).setup();

        assertEquals(pkg, activity.getPackageName());
        int title = activity.getResources().getIdentifier("title", "string", pkg);
        assertEquals("Game title", activity.getString(title));
        // The theme uses the same Resources object as the activity, so styled values come from the
        // plugin's APK too.
        assertSame(activity.getResources(), activity.getTheme().getResources());

        PluginPackageManager.getInstance().setComponentEnabledSetting(new ComponentName(pkg, game),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        assertFalse(activity.isFinishing());
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }
}
