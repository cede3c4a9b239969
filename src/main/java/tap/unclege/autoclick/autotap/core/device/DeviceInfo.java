/*
 * Gives process-wide answers through one shared instance: the owning uid as the native IO hook
 * records it, and an immediate kill when the core service dies.
 */
package tap.unclege.autoclick.autotap.core.device;

import android.os.Process;

import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * What this process knows about the device side it runs on: the real uid that owns it, and the
 * reaction of a plugin process to the death of the core service process.
 */
public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo get() {
        return INSTANCE;
    }

    /**
     * The real uid of this process (not the one a plugin is shown), so processes of the same app
     * have the same owner.
     */
    public int getOwner() {
        return IOHook.getOriginalUid();
    }

    /**
     * A plugin process cannot go on without the core services: it ends itself.
     */
    public void onServiceDied() {
        AppLog.warn(TAG, "core service died, kill plugin process %d", Process.myPid());
        // The kill is immediate and unconditional; the warning is the only trace left.
        Process.killProcess(Process.myPid());
    }
}
