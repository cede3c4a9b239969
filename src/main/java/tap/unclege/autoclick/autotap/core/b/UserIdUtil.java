/*
 * Caches the current ActivityThread object and the Android user id derived from this app's uid.
 * Each value is computed on its first request and reused after that.
 */
package tap.unclege.autoclick.autotap.core.b;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import mirror.android.app.ActivityThreadMirror;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

public class UserIdUtil {
    private static final String TAG = UserIdUtil.class.getSimpleName();
    private static Object activityThread;
    /**
     * -1 means not yet computed; if the package lookup fails, it stays -1 and the lookup is tried
     * again on the next call.
     */
    private static int cachedUserId = -1;

    public static Object getActivityThread() {
        if (activityThread == null) {
            // Fetched reflectively through the mirror, then kept for all later callers, including
            // ProcessType.
            activityThread = ActivityThreadMirror.currentActivityThread.call();
        }
        return activityThread;
    }

    public static int getUserId() {
        if (cachedUserId == -1) {
            PackageManager packageManager = ApkVerifier.getInstance().getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ApkVerifier.getInstance().getContext().getPackageName(), 0);
                // Android uids encode the user id as uid / PER_USER_RANGE (100000); uid 1010123
                // gives user 10, and uid 10123 gives user 0.
                cachedUserId = applicationInfo.uid / UserHandle.PER_USER_RANGE;
                AppLog.debug(TAG, "current user ID: %d (%d)", cachedUserId, applicationInfo.uid);
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }
        return cachedUserId;
    }
}
