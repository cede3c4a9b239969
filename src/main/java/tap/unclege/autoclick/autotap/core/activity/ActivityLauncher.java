/*
 * Client-side entry points, held by one enum instance, that fetch the activity manager binder from
 * BinderCache on every call and forward to it. Each remote call is wrapped, so an exception or a
 * missing service is logged and becomes a neutral answer: -1, false, an empty list or null.
 * dispatchBroadcast and getFakeUid make no remote call. The first rewrites and sends a broadcast
 * from the given context; the second reads this process's own record.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.core.b.ExtraKeys;
import tap.unclege.autoclick.autotap.core.b.UserIdUtil;
import tap.unclege.autoclick.autotap.core.client.PluginClient;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.BroadcastRedirect;
import tap.unclege.autoclick.autotap.core.service.BinderCache;

/**
 * The activity manager as every process sees it: calls go to VirtualActivityManager in SVR
 * through its binder. A call that cannot reach it answers as if nothing were there.
 */
public enum ActivityLauncher {
    INSTANCE;

    private static final String TAG = ActivityLauncher.class.getSimpleName();

    private ActivityManagerService getService() {
        // This is fetched on every call rather than kept; every caller checks the result for null.
        return BinderCache.getInstance().getActivityManager(ApkVerifier.getInstance().getContext());
    }

    /**
     * Starts a plugin activity, e.g. the launch intent of a plugin. Returns the start result,
     * -1 when the activity manager cannot be reached.
     */
    public int startActivity(Intent intent) {
        try {
            ActivityManagerService service = getService();
            if (service != null) {
                // The activity is started as the current user of this process.
                return service.startActivity(intent, null, null, null, -1, UserIdUtil.getUserId());
            }
        } catch (Exception e) {
            AppLog.error(TAG, "startActivity exception: " + intent, e);
        }
        return -1;
    }

    /**
     * Sends the broadcast to the plugins of the user: actions the plugins' receivers are
     * redirected to carry the original intent; excluded ones (the host's own) go out as they are.
     */
    public void dispatchBroadcast(Context context, Intent intent, int userId) {
        Intent broadcast = BroadcastRedirect.redirectIntent(context.getPackageName(), intent);
        // redirectIntent returns the same object for an action it leaves alone. Only a redirected
        // copy gets the user id, so the caller's intent is never modified.
        if (broadcast != intent) {
            broadcast.putExtra(ExtraKeys.userIdKey, userId);
        }
        AppLog.debug(TAG, "dispatchBroadcast: %s -> %s, %d", intent, broadcast, userId);
        context.sendBroadcast(broadcast);
    }

    /**
     * Lifecycle events of the plugins' activities go to the callback.
     */
    public boolean registerCallback(ActivityCallback callback) {
        try {
            ActivityManagerService service = getService();
            // The binder call is never made when the service is null.
            return service != null && service.addListener(callback);
        } catch (Exception e) {
            AppLog.error(TAG, "registerCallback exception", e);
            return false;
        }
    }

    /**
     * Never null.
     */
    public List<ProcessRecord> getProcessRecords() {
        try {
            ActivityManagerService service = getService();
            if (service != null) {
                return service.getProcessRecords();
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getProcessRecords exception", e);
        }
        return new ArrayList<>();
    }

    public ProcessRecord getProcessRecord(int pid) {
        try {
            ActivityManagerService service = getService();
            if (service != null) {
                return service.getProcessRecord(pid);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getProcessRecord exception: %d", e, pid);
        }
        return null;
    }

    /**
     * The plugin package running in the process, or null.
     */
    public String getPackageNameForPid(int pid) {
        try {
            ActivityManagerService service = getService();
            if (service != null) {
                return service.getProcessPackage(pid);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "getPackageNameForPid exception: %d", e, pid);
        }
        return null;
    }

    /**
     * The uid a plugin process shows its plugin: the plugin's own. Other processes show their
     * real uid.
     */
    public int getFakeUid() {
        ProcessRecord record = PluginClient.getProcessRecord();
        // PluginClient's record of this process is null outside a plugin process, and the real uid
        // is used then.
        return record != null ? record.uid : Process.myUid();
    }
}
