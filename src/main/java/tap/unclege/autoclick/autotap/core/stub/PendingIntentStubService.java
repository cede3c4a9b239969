/*
 * A service that forwards the wrapped intent to the activity manager's startService and then stops
 * itself. The per-process flag set through setMayRun can hold requests back, and every outcome,
 * sent or not, ends with stopSelf.
 */
package tap.unclege.autoclick.autotap.core.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tap.unclege.autoclick.autotap.core.activity.ActivityManagerService;
import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.service.BinderCache;

/**
 * What a plugin's PendingIntent for a service starts: it starts the plugin service of the wrapped
 * intent (ExtraKeys.targetIntentKey) through the activity manager and stops. While plugins may
 * not run, nothing starts.
 */
public class PendingIntentStubService extends Service {
    private static final String TAG = PendingIntentStubService.class.getSimpleName();

    /**
     * volatile, so a value set on another thread is seen by onStartCommand. It starts true.
     */
    private static volatile boolean mayRun = true;

    /**
     * True when plugins may run (not-disturb mode off, or something is active).
     */
    public static void setMayRun(boolean mayRun) {
        PendingIntentStubService.mayRun = mayRun;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android may hand a null intent to onStartCommand; that case is treated like a missing
        // target.
        Intent target = intent == null ? null : intent.getParcelableExtra(ExtraKeys.targetIntentKey);
        if (target == null) {
            AppLog.warn(TAG, "onStartCommand but no target: %s", intent);
        } else if (!mayRun) {
            AppLog.debug(TAG, "onStartCommand but held back (not disturb): %s", target);
        } else {
            try {
                ActivityManagerService service = BinderCache.getInstance().getActivityManager(this);
                if (service != null) {
                    // The call passes no caller and no package, and uses the current user id. If
                    // the activity manager cannot be reached, the request is dropped without a
                    // log.
                    service.startService(null, target, null, UserIdUtil.getUserId());
                }
            } catch (Exception e) {
                AppLog.error(TAG, "startService exception: " + target, e);
            }
        }
        // stopSelf(startId) stops the service only if no newer start has come in, so a later
        // request still runs. START_NOT_STICKY keeps the system from restarting the service with a
        // null intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
