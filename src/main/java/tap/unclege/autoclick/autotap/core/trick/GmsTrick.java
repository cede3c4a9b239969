/*
 * Adjusts GMS service starts and native I/O rules. For service args it reads the intent by
 * reflection: an account-status initialize intent with no extras gets an empty Bundle attached in
 * place and still starts, while an intent whose action starts with com.google.android.chimera is
 * skipped by returning true. When the I/O hook starts it marks the GMS config paths as not to be
 * deleted, but only in processes whose record carries one of three vpids.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.activity.ProcessRecord;
import tap.unclege.autoclick.autotap.core.gms.GmsCompatManager;
import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.reflect.Reflect;

class GmsTrick extends Trick {
    private static final String TAG = GmsTrick.class.getSimpleName();

    @Override
    public boolean interceptServiceArgs(Object data) {
        try {
            Intent intent = (Intent) Reflect.readField(data, "args");
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    // getExtras() is null only when no extras exist at all; an initialize intent
                    // that already has extras is left untouched and moves on to the chimera test.
                    if (action.contains("AccountStatusCheckerInitializeIntent") && intent.getExtras() == null) {
                        AppLog.debug(TAG, "fix service args with no extras");
                        // The Bundle is added to the caller's intent, so the fix holds even though
                        // false is returned.
                        intent.putExtras(new Bundle());
                    } else if (action.startsWith("com.google.android.chimera")) {
                        AppLog.debug(TAG, "ignore chimera intent: %s", action);
                        return true;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            AppLog.error(TAG, "handle SERVICE_ARGS exception", e);
        }
        return false;
    }

    /**
     * marks the GMS config paths as not to be deleted for the GMS processes (vpid 0, 1 or 2)
     */
    @Override
    public void onStartIOHook() {
        // A process with no record, or with a vpid other than 0, 1 or 2, keeps the default
        // deletion behaviour for these paths.
        ProcessRecord processRecord = ActivityLauncher.INSTANCE.getProcessRecord(Process.myPid());
        if (processRecord != null && (1 == processRecord.vpid ||
                processRecord.vpid == 0 ||
                2 == processRecord.vpid)) {
            AppLog.debug(TAG, "onStartIOHook set not delete path");
            // Each configured path is passed to the native hook separately; an empty list marks
            // nothing.
            for (String path : GmsCompatManager.getGmsConfigPaths()) {
                IOHook.notDelete(path);
            }
        }
    }
}
