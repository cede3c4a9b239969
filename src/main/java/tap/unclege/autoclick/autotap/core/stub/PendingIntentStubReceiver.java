/*
 * A receiver that forwards the wrapped intent to the plugins through
 * ActivityLauncher.dispatchBroadcast, unless the per-process flag set through setMayRun is false.
 * A missing target is only logged.
 */
package tap.unclege.autoclick.autotap.core.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * What a plugin's PendingIntent for a broadcast sends to: it sends the wrapped intent
 * (ExtraKeys.targetIntentKey) to the plugins. While plugins may not run, nothing is sent.
 */
public class PendingIntentStubReceiver extends BroadcastReceiver {
    private static final String TAG = PendingIntentStubReceiver.class.getSimpleName();

    /**
     * volatile, so a value set on one thread is seen by onReceive. It starts true, so broadcasts
     * pass until something sets it false.
     */
    private static volatile boolean mayRun = true;

    /**
     * True when plugins may run (not-disturb mode off, or something is active).
     */
    public static void setMayRun(boolean mayRun) {
        PendingIntentStubReceiver.mayRun = mayRun;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent target = intent.getParcelableExtra(ExtraKeys.targetIntentKey);
        if (target == null) {
            AppLog.warn(TAG, "onReceive but no target: %s", intent);
        } else if (!mayRun) {
            AppLog.debug(TAG, "onReceive but held back (not disturb): %s", target);
        } else {
            // The broadcast goes out for the current user id, not for one carried in the intent.
            ActivityLauncher.INSTANCE.dispatchBroadcast(context, target, UserIdUtil.getUserId());
        }
    }
}
