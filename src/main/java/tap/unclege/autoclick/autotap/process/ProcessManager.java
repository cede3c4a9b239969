/*
 * Finds running app processes that may be killed, sums their memory and kills them, all through
 * the ActivityManager system service. getUserProcesses filters the AndroidProcesses library's
 * process list through isKillable. getAppMemoryBytes and killAllUserProcesses both work from that
 * filtered list, so the memory counted is the memory of the processes targeted for killing. When
 * the service is unavailable, getMemoryInfo returns null, getProcessesMemoryBytes returns 0 and
 * killProcess does nothing.
 */
package tap.unclege.autoclick.autotap.process;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.LinkedList;
import java.util.List;

class ProcessManager {
    @SuppressWarnings("unused")
    private static final String TAG = ProcessManager.class.getSimpleName();
    private Context context;

    ProcessManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a new list on each call. The list is empty when no process passes isKillable.
     */
    List<AndroidAppProcess> getUserProcesses() {
        List<AndroidAppProcess> list = new LinkedList<>();
        for (AndroidAppProcess process : AndroidProcesses.getRunningAppProcesses()) {
            if (isKillable(process)) {
                list.add(process);
            }
        }
        return list;
    }

    @SuppressWarnings("WeakerAccess")
    ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Stays null when the ActivityManager is unavailable, so callers get null rather than an
        // empty MemoryInfo.
        ActivityManager.MemoryInfo memInfo = null;
        if (am != null) {
            memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
        }
        return memInfo;
    }

    long getProcessesMemoryBytes(int[] pids) {
        long memSize = 0;
        final ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am != null) {
            Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);
            for (int i = 0; i < memoryInfo.length; i++) {
                memSize += memoryInfo[i].getTotalPss();
            }
        }
        // getTotalPss reports kilobytes, so the sum is scaled by 1024 to give bytes. For example,
        // processes at 20,000 kB and 5,000 kB give 25,000 × 1024 = 25,600,000 bytes. An empty pid
        // array gives 0.
        return 1024 * memSize;
    }

    @SuppressWarnings("WeakerAccess")
    long getAppMemoryBytes() {
        List<AndroidAppProcess> list = getUserProcesses();
        final int[] pids = new int[list.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = list.get(i).pid;
        }
        return getProcessesMemoryBytes(pids);
    }

    void killProcess(String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // killBackgroundProcesses acts on all background processes of the package, not on one
            // pid, and needs the KILL_BACKGROUND_PROCESSES permission.
            am.killBackgroundProcesses(packageName);
        }
    }

    @SuppressWarnings("WeakerAccess")
    void killAllUserProcesses() {
        ProcessManager pm = new ProcessManager(context);
        List<AndroidAppProcess> list = pm.getUserProcesses();
        final int[] pids = new int[list.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = list.get(i).pid;
        }
        // Kills by package name, so an app with several listed processes is asked to be killed
        // once per process.
        for (AndroidAppProcess process : list) {
            pm.killProcess(process.getPackageName());
        }
    }

    @SuppressWarnings("WeakerAccess")
    boolean isKillable(AndroidAppProcess process) {
        boolean killable = false;
        if (!process.foreground) {
            ApplicationInfo appInfo = null;
            try {
                appInfo = process.getPackageInfo(context, 0).applicationInfo;
            } catch (PackageManager.NameNotFoundException e) {
                // A package that disappears between listing and lookup throws
                // NameNotFoundException and counts as not killable.
                return false;
            }
            killable = true;
            killable = killable && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM;
            killable = killable && !appInfo.packageName.equals(context.getPackageName());
        }
        return killable;
    }
}
