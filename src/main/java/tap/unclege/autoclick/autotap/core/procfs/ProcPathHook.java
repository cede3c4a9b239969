package tap.unclege.autoclick.autotap.core.procfs;

import tap.unclege.autoclick.autotap.core.device.DeviceInfo;
import tap.unclege.autoclick.autotap.core.activity.ProcessManager;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.trick.Trick;
import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;

/**
 * Answers file-access policy queries for paths under /proc/, deciding by whether the pid in the
 * path belongs to the same owner as this device.
 */
public class ProcPathHook extends Trick {

    @Override
    public int getReadPolicy(String path) {
        // The hook name passed through only labels the log line, and is the same for every path.
        return checkProcPath(path, "fstatat");
    }

    @Override
    public int getWritePolicy(String path) {
        return checkProcPath(path, "openat");
    }

    @Override
    public int getExecPolicy(String path) {
        return checkProcPath(path, "faccessat");
    }

    /**
     * Registers the /proc/ prefix with the native hook named by hookName. Any other name registers
     * nothing.
     */
    protected void hookProcPaths(String hookName) {
        if ("fstatat".equals(hookName)) {
            IOHook.addFstatatHookPath("/proc/");
        } else if ("openat".equals(hookName)) {
            IOHook.addOpenatHookPath("/proc/");
        } else if ("faccessat".equals(hookName)) {
            IOHook.addFaccessatHookPath("/proc/");
        }
    }

    /**
     * Returns 1 for paths outside /proc/ and for non-numeric entries, 0 for a pid with the same
     * owner, and -1 for any other pid.
     */
    private int checkProcPath(String path, String hookName) {
        int decision = 1;

        if (path.startsWith("/proc/")) {
            String pathSuffix = path.substring("/proc/".length());
            // For example, "/proc/1234/maps" gives "1234", while "/proc/self/status" gives "self".
            // Plain "/proc/" gives "", which fails the parse below.
            String pidStr = pathSuffix.split("/")[0];

            decision = 1;
            try {
                int pid = Integer.parseInt(pidStr);
                if (ProcessManager.INSTANCE.getProcessOwner(pid) == DeviceInfo.get().getOwner()) {
                    decision = 0;
                } else {
                    decision = -1;
                }
            } catch (Exception e) {
                // not a pid entry; keep the default
            }

            AppLog.debug(getClass().getSimpleName(), "handleHook (%s): %d, %s", hookName, decision, path);
        }

        return decision;
    }
}
