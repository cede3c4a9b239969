/*
 * Checks that the pending-intent stubs forward a plugin's wrapped Intent. The activity test starts
 * the SVR side and installs a plugin whose manifest declares one activity. It then checks that the
 * forwarding stub finishes and starts the slot's activity stub, carrying the target's
 * ActivityInfo. It also checks that PluginClient's Instrumentation makes that stub when the
 * plugin's class is absent. The receiver test shows that the broadcast goes out as a clone action
 * only while setMayRun(true) is in effect.
 */
package tap.unclege.autoclick.autotap.core.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import tap.unclege.autoclick.autotap.core.activity.Svr;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.client.PluginClient;
import tap.unclege.autoclick.autotap.core.pkg.BroadcastRedirect;
import tap.unclege.autoclick.autotap.core.pkg.VpidUtils;

/**
 * A plugin's pending intents fire the stubs, which forward the wrapped intent to the plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingIntentStubTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // The flag is static, so it is reset for later tests whatever the receiver test left
        // behind.
        PendingIntentStubReceiver.setMayRun(true);
        Svr.stop();
    }

    private static Intent wrap(Intent target) {
        // The stubs read the target Intent from the targetIntentKey extra.
        return new Intent().putExtra(ExtraKeys.targetIntentKey, target);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void activityStartsTheSlotStubWithTheTargetWhichTheClientReplaces() throws Exception {
        Application app = Svr.start(tmp);
        // The last argument is the manifest's application element; its one activity is ".Main".
        String pkg = Svr.install(tmp, "com.example.pending", "<application><activity android:name=\".Main\"/></application>");

        Activity forwarder = Robolectric.buildActivity(PendingIntentStubActivity.class,
                wrap(new Intent().setClassName(pkg, pkg + ".Main"))).create().get();
        // The forwarder finishes itself as soon as it is created.
        assertTrue(forwarder.isFinishing());

        Intent stub = shadowOf(app).getNextStartedActivity();
        // The stub is the activity component for the current process record's vpid, and
        // targetInfoKey holds the ActivityInfo of ".Main".
        assertEquals(VpidUtils.getActivityComponent(app, pkg, PluginClient.getProcessRecord().vpid), stub.getComponent());
        assertEquals(pkg + ".Main", ((ActivityInfo) stub.getParcelableExtra(ExtraKeys.targetInfoKey)).name);

        // attached, the client makes the plugin's activity in place of the stub; its class is not
        // in this JVM, so the stub comes up itself, and ends
        shadowOf(Looper.getMainLooper()).idle();
        Instrumentation instrumentation = ReflectionHelpers.getField(Svr.activityThread(), "mInstrumentation");
        // The installed Instrumentation is a class nested inside PluginClient.
        assertSame(PluginClient.class, instrumentation.getClass().getEnclosingClass());
        Activity activity = instrumentation.newActivity(getClass().getClassLoader(), stub.getComponent().getClassName(), stub);
        assertTrue(activity instanceof ActivityStub);
        // The stub, created with the stub Intent, finishes at once.
        assertTrue(Robolectric.buildActivity((Class<Activity>) activity.getClass(), stub).create().get().isFinishing());
    }

    @Test
    public void receiverSendsTheWrappedBroadcastToThePluginsOnlyWhilePluginsMayRun() {
        Application app = RuntimeEnvironment.getApplication();
        Intent wrapped = wrap(new Intent("com.example.TICK"));

        // With mayRun false the receiver sends nothing.
        PendingIntentStubReceiver.setMayRun(false);
        new PendingIntentStubReceiver().onReceive(app, wrapped);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        PendingIntentStubReceiver.setMayRun(true);
        new PendingIntentStubReceiver().onReceive(app, wrapped);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The broadcast goes out under the clone action, with the original Intent under
        // targetIntentKey.
        assertEquals(BroadcastRedirect.toCloneAction("com.example.TICK"), sent.get(0).getAction());
        assertEquals("com.example.TICK", ((Intent) sent.get(0).getParcelableExtra(ExtraKeys.targetIntentKey)).getAction());
    }
}
