package tap.unclege.autoclick.autotap.core.hook.natives;

import android.os.Process;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the native I/O hook engine (a libc hook inside a device's ART process, which cannot
 * be built here). It keeps the paths and flags it is given in memory and hooks nothing;
 * getOriginalUid answers Process.myUid().
 */
public class IOHook {
    public static final Set<String> fstatatHookPaths = new LinkedHashSet<String>();
    public static final Set<String> openatHookPaths = new LinkedHashSet<String>();
    public static final Set<String> faccessatHookPaths = new LinkedHashSet<String>();
    public static final Set<String> notDeletePaths = new LinkedHashSet<String>();
    public static final Set<String> dexOverridePackages = new LinkedHashSet<String>();
    public static volatile boolean startedForSVR;
    public static volatile String dexOptPackage;
    public static volatile String snapChatLibDir;

    public static synchronized void addFstatatHookPath(String path) {
        fstatatHookPaths.add(path);
    }

    public static synchronized void addOpenatHookPath(String path) {
        openatHookPaths.add(path);
    }

    public static synchronized void addFaccessatHookPath(String path) {
        faccessatHookPaths.add(path);
    }

    public static synchronized void notDelete(String path) {
        notDeletePaths.add(path);
    }

    public static void nativeStartHookForSnapChat(int sdk, boolean enable, String libDir) {
        snapChatLibDir = enable ? libDir : null;
    }

    public static void startForDexOpt(String packageName) {
        dexOptPackage = packageName;
    }

    public static void startForSVR() {
        startedForSVR = true;
    }

    public static synchronized void startDexOverride(String packageName) {
        dexOverridePackages.add(packageName);
    }

    public static int getOriginalUid() {
        return Process.myUid();
    }
}
