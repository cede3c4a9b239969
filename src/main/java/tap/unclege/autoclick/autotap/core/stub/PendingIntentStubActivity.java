/*
 * A trampoline activity that finishes at once and hands the wrapped intent to ActivityLauncher,
 * unless the static flag set through setMayRun is false. That flag is one per process, shared by
 * every instance.
 */
package tap.unclege.autoclick.autotap.core.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * What a plugin's PendingIntent for an activity starts: it starts the plugin activity of the
 * wrapped intent (ExtraKeys.targetIntentKey) and ends. While plugins may not run, nothing starts.
 */
public class PendingIntentStubActivity extends Activity {
    private static final String TAG = PendingIntentStubActivity.class.getSimpleName();

    /**
     * volatile, so a value set on one thread is seen by onCreate on the main thread. It starts
     * true, so targets go through until something sets it false.
     */
    private static volatile boolean mayRun = true;

    /**
     * True when plugins may run (not-disturb mode off, or something is active).
     */
    public static void setMayRun(boolean mayRun) {
        PendingIntentStubActivity.mayRun = mayRun;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish comes first, so the trampoline ends even when nothing is started or the target is
        // missing.
        finish();
        Intent target = getIntent().getParcelableExtra(ExtraKeys.targetIntentKey);
        if (target == null) {
            AppLog.warn(TAG, "onCreate but no target: %s", getIntent());
        } else if (!mayRun) {
            AppLog.debug(TAG, "onCreate but held back (not disturb): %s", target);
        } else {
            ActivityLauncher.INSTANCE.startActivity(target);
        }
    }
}
