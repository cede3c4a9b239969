/*
 * Exercises the plugin task rules against a VirtualActivityManager booted by Svr, with an apk
 * built from VirtualActivityManagerTest's APP manifest template. start() hands back the token a
 * later start or resume report refers to. front() reads the task the manager holds in front for
 * the plugin's uid, so every taskId assertion checks which task was moved forward last.
 */
package tap.unclege.autoclick.autotap.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.install.PluginPackageManager;

/**
 * The task rules, through the activity manager: each activity is started, then reported created
 * by its process as the plugin's instrumentation does.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityStackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final VirtualActivityManager vam = VirtualActivityManager.getInstance();
    private final int user = UserIdUtil.getUserId();
    private Application app;
    private String pkg;

    /**
     * A result of 0 means the start went through. The stub intent the manager launched carries the
     * target ActivityInfo and an id under ExtraKeys, and its flags are passed back in the created
     * report.
     */
    private IBinder start(String name, IBinder caller, int flags) {
        Intent intent = VirtualActivityManagerTest.intent(pkg, name).addFlags(flags);
        assertEquals(0, vam.startActivity(intent, caller, null, null, -1, user));
        Intent stub = shadowOf(app).getNextStartedActivity();
        IBinder token = new Binder();
        ActivityInfo info = stub.getParcelableExtra(ExtraKeys.targetInfoKey);
        vam.onActivityCreated(token, info, intent, stub.getIntExtra(ExtraKeys.idKey, -1), stub.getFlags(), caller);
        return token;
    }

    private AppTaskInfo front() {
        return vam.getAppTasks(PluginPackageManager.getInstance().getPluginUid(pkg));
    }

    @After
    public void tearDown() throws Exception {
        // Runs even after a failure, since the next test expects this JVM to be the app's own
        // process again.
        Svr.stop();
    }

    @Test
    public void activitiesJoinTheirCallersTaskUnlessTheyNeedTheirOwn() throws Exception {
        app = Svr.start(tmp);
        pkg = Svr.install(tmp, "com.example.stack", String.format(VirtualActivityManagerTest.APP, "com.example.stack"));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");

        // a has no caller, so it opens the first task. b is started from a with no flags, joins
        // that task and becomes its top.
        IBinder a = start(".Main", null, 0);
        IBinder b = start(".Next", a, 0);
        int first = front().taskId;
        assertEquals(main, front().baseActivity);
        assertEquals(new ComponentName(pkg, pkg + ".Next"), front().topActivity);
        // Next's affinity is the package name. For b, getActivityComponent gives the task's base
        // Main, while getActivityClass gives Next itself.
        assertEquals(pkg, vam.getActivityAffinity(user, b));
        assertEquals(main, vam.getActivityComponent(user, b));
        assertEquals(new ComponentName(pkg, pkg + ".Next"), vam.getActivityClass(user, b));
        assertEquals(pkg, vam.getActivityProcess(user, b));

        // another affinity in a new task; a singleInstance activity alone in its own
        IBinder c = start(".Other", b, Intent.FLAG_ACTIVITY_NEW_TASK);
        // Other's affinity is pkg.other, and with FLAG_ACTIVITY_NEW_TASK it leaves b's task.
        assertEquals(pkg + ".other", vam.getActivityAffinity(user, c));
        assertNotEquals(first, front().taskId);
        IBinder alone = start(".Alone", a, 0);
        int aloneTask = front().taskId;
        assertNotEquals(first, aloneTask);
        // started from it, an activity goes to the task of its affinity
        start(".Next", alone, 0);
        assertEquals(first, front().taskId);
        // Main with NEW_TASK and no caller brings the existing first task forward instead of
        // opening a new one.
        start(".Main", null, Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(first, front().taskId);
        // A resume report moves the task holding that token back to the front.
        vam.onActivityResumed(user, new ComponentName(pkg, pkg + ".Alone"), alone);
        assertEquals(aloneTask, front().taskId);

        // finished from the package manager: the token turns invalid; destroyed: gone
        assertTrue(vam.checkActivityToken(b));
        // Finishing by component affects only the Main record, so b's token stays valid until
        // onActivityDestroyed returns true for it.
        vam.finishActivityIfRunning(main);
        assertFalse(vam.checkActivityToken(a));
        assertTrue(vam.onActivityDestroyed(user, b));
        assertFalse(vam.checkActivityToken(b));
    }
}
