/*
 * Checks how BroadcastRedirect maps broadcast actions to clone actions and back, and how a
 * receiver it wraps gets the sender's Intent back. The tests run under Robolectric with
 * MountedStorageShadow. The first test works only on action strings. The second builds the
 * framework's own LoadedApk.ReceiverDispatcher by reflection, so the wrapped IIntentReceiver is a
 * real one. It sends the redirected Intent through that receiver and then drains the main looper
 * before checking what arrived.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.IApplicationThread;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.core.b.MountedStorageShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorageShadow.class)
public class BroadcastRedirectTest {
    /**
     * The Robolectric application, passed to the dispatcher as the receiver's Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Normal and redirect-map actions go to clone actions and back; system and protected actions
     * stay as they are.
     */
    @Test
    public void cloneActionsRoundTrip() {
        // Covers a package action, a user action given as a plain string and an app-defined
        // action; each must map to a different string.
        for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, "android.intent.action.USER_REMOVED", "com.example.PING"}) {
            String clone = BroadcastRedirect.toCloneAction(action);
            assertNotEquals(action, clone);
            // assertSame rather than assertEquals: a clone action passed in again must come back
            // as the same String instance, so mapping twice changes nothing.
            assertSame(clone, BroadcastRedirect.toCloneAction(clone));
            assertEquals(action, BroadcastRedirect.fromCloneAction(clone));
        }
        Intent tick = new Intent(Intent.ACTION_TIME_TICK);
        // For an action that stays as it is, redirectIntent returns the very Intent it was given,
        // not a copy.
        assertSame(tick, BroadcastRedirect.redirectIntent("com.example.sender", tick));
        assertTrue(BroadcastRedirect.isExcluded(BroadcastRedirect.actionProcessDead));
    }

    /**
     * A receiver registered through the framework's dispatcher and wrapped by BroadcastRedirect
     * gets the sender's original Intent back from the redirected broadcast.
     */
    @Test
    public void wrappedReceiverGetsTheOriginalIntent() throws Exception {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        // The constructor gets the current application thread, the receiver, its context, a
        // Handler on the main looper, no Instrumentation and true for its final boolean parameter.
        Object dispatcher = ReflectionHelpers.callConstructor(Class.forName("android.app.LoadedApk$ReceiverDispatcher"),
                ClassParameter.from(IApplicationThread.class, ActivityThread.currentActivityThread().getApplicationThread()), ClassParameter.from(BroadcastReceiver.class, receiver),
                ClassParameter.from(Context.class, context), ClassParameter.from(Handler.class, new Handler(Looper.getMainLooper())),
                ClassParameter.from(Instrumentation.class, null), ClassParameter.from(boolean.class, true));
        // The binder-side receiver the dispatcher hands out; performReceive on it is the path that
        // ends in onReceive.
        IIntentReceiver inner = ReflectionHelpers.callInstanceMethod(dispatcher, "getIIntentReceiver");
        IIntentReceiver delegate = BroadcastRedirect.wrapReceiver("com.example.receiver", inner);
        assertNotNull(delegate);

        Intent original = new Intent("com.example.PING").putExtra("n", 7);
        Intent redirected = BroadcastRedirect.redirectIntent("com.example.sender", original);
        assertEquals(BroadcastRedirect.toCloneAction("com.example.PING"), redirected.getAction());
        // the receiver's package differs from the sender's, under which the original was attached
        assertEquals("com.example.PING", DefaultReturns.getRealIntent("com.example.other", redirected).getAction());

        // The arguments after the Intent are result code 0, no data, no extras, not ordered, not
        // sticky and sending user 0.
        delegate.performReceive(redirected, 0, null, null, false, false, 0);
        // The dispatcher posts delivery to the main-looper Handler, so the list stays empty until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // The receiver sees the original action and the extra n=7, not the clone action the
        // broadcast carried.
        assertEquals("com.example.PING", received.get(0).getAction());
        assertEquals(7, received.get(0).getIntExtra("n", 0));
    }
}
