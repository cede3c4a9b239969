/*
 * Classifies the current process once, by its name, as plugin, main, service or dexopt, and
 * answers later queries from that stored kind. It can also look up the name of any running process
 * by pid. initProcessType must be called before the is... checks, because until then the stored
 * kind is null and every check returns false.
 */
package tap.unclege.autoclick.autotap.core.b;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import mirror.android.app.ActivityThreadMirror;
import mirror.android.app.IActivityManagerMirror;
import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.hook.SystemServiceHook;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * 进程类型.
 */
public class ProcessType {
    private enum ProcessKind {
        PROCESS_TYPE_PLUGIN,
        PROCESS_TYPE_MAIN,
        PROCESS_TYPE_SVR,
        PROCESS_TYPE_DEXOPT
    }

    private static final String TAG = ProcessType.class.getSimpleName();
    private static ProcessKind processKind;

    /**
     * 初始化当前的进程类型.
     */
    public static void initProcessType() {
        String processName = getCurrentProcessName();

        // With package name p, "p.SVR" is the service process and "p.DEX" the dexopt process. Any
        // name starting with "p.P", such as "p.P3", is a plugin process. Everything else,
        // including "p" itself, counts as main.
        if (TextUtils.equals(processName, AppInfo.getPackageName() + ".SVR")) {
            processKind = ProcessKind.PROCESS_TYPE_SVR;
        } else if (TextUtils.equals(processName, AppInfo.getPackageName() + ".DEX")) {
            processKind = ProcessKind.PROCESS_TYPE_DEXOPT;
        } else if (processName.startsWith(AppInfo.getPackageName() + ".P")) {
            processKind = ProcessKind.PROCESS_TYPE_PLUGIN;
        } else {
            processKind = ProcessKind.PROCESS_TYPE_MAIN;
        }

        AppLog.debug(TAG, "init, processType: %s (%s)", processKind, processName);
    }

    /**
     * 返回当前进程 Name.
     */
    public static String getCurrentProcessName() {
        // Reads the name from the ActivityThread that UserIdUtil caches, through the mirror's
        // reflective call.
        return ActivityThreadMirror.getProcessName.call(UserIdUtil.getActivityThread());
    }

    /**
     * 按 pid 获取进程名称.
     *
     * @param pid: Process ID
     * @return: Null if not found.
     */
    public static String getOriginProcessName(int pid) {
        // Uses the service object held by SystemServiceHook when one exists, and otherwise the
        // framework ActivityManager from ApkVerifier's context. Either way, the list is scanned
        // and the name of the first entry with a matching pid is returned.
        Object amService = SystemServiceHook.getService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningAppProcessInfo> procInfos = null;
            if (amService == null) {
                ActivityManager am = (ActivityManager) ApkVerifier.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
                procInfos = am.getRunningAppProcesses();
            } else {
                procInfos = IActivityManagerMirror.getRunningAppProcesses.call(amService);
            }

            if (procInfos == null) {
                return null;
            }

            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo != null && procInfo.pid == pid) {
                    return procInfo.processName;
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and ends in a null result, the same as when no process
            // matches.
            AppLog.error(TAG, "getOriginProcessName exception", ex);
        }

        return null;
    }

    public static boolean isPluginProcess() {
        return processKind == ProcessKind.PROCESS_TYPE_PLUGIN;
    }

    public static boolean isMainProcess() {
        return processKind == ProcessKind.PROCESS_TYPE_MAIN;
    }

    public static boolean isSvrProcess() {
        return processKind == ProcessKind.PROCESS_TYPE_SVR;
    }

    public static boolean isDexoptProcess() {
        return processKind == ProcessKind.PROCESS_TYPE_DEXOPT;
    }
}
