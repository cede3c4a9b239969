/*
 * Computes the directory layout for the host and for each plugin package, under the app data
 * directory and external storage, and creates or deletes those directories. initDirs must run
 * first, because it sets the static roots that every getter builds on, and those roots are null
 * until then. makePluginEnvironment and deletePluginEnvironment throw when called on the main
 * thread, while initDirs creates its roots on a background thread that it starts itself.
 */
package tap.unclege.autoclick.autotap.core.b;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.DefaultReturns;

/**
 * App目录.
 */
public class PluginFiles {
    private static final String TAG = PluginFiles.class.getSimpleName();
    /**
     * Set by initDirs to the Plugin, Host and User folders under the app data directory.
     * Per-plugin data and dex cache live under Plugin, while apk, lib and signature live under
     * Host.
     */
    private static File pluginDir;
    private static File hostDir;
    private static File userDir;
    /**
     * Set by initDirs to an Android folder on external storage, or to one next to the system root
     * when no storage is mounted.
     */
    private static File androidDir;

    /**
     * Each entry becomes one per-plugin subdirectory through getExternalAppDir, in both creation
     * and deletion.
     */
    public static final String[] EXTERNAL_DIRS = {"data", "media", "obb", "files", "cache"};

    public static void initDirs(Context ctx) {
        // The parent of the cache directory is the app data directory. Replacing the 64-bit host
        // package name with the host package name makes the 64-bit host resolve to the same
        // Plugin, Host and User tree as the host.
        String clonePath = ctx.getCacheDir().getParentFile().toString().replace(AppInfo.getHost64PackageName(), AppInfo.getHostPackageName());
        pluginDir = new File(clonePath, "Plugin");
        hostDir = new File(clonePath, "Host");
        userDir = new File(clonePath, "User");

        String androidPath = "Android";
        String sdcardState = Environment.getExternalStorageState();
        // When external storage is mounted, the Android folder is placed on it; otherwise it falls
        // back to "Android" inside the parent of the system root directory.
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            androidDir = new File(Environment.getExternalStorageDirectory(), androidPath);
        } else {
            androidDir = new File(Environment.getRootDirectory().getParent(), androidPath);
        }

        AppLog.debug(TAG, "base: %s, host: %s, user: %s, android: %s", pluginDir, hostDir, userDir, androidDir);

        // 在另外一个线程中
        Thread t = new Thread() {
            @Override
            public void run() {
                // These calls run on the new thread and initDirs returns without waiting, so
                // callers cannot assume the directories exist as soon as it returns.
                DefaultReturns.makeDirs(pluginDir);
                DefaultReturns.makeDirs(hostDir);
                DefaultReturns.makeDirs(userDir);
                DefaultReturns.makeDirs(androidDir);
            }
        };
        t.start();
    }

    /**
     * 为插件构造运行环境。
     */
    public static void makePluginEnvironment(String pluginPkg) {
        // Refuses the main thread because the work below creates directories on disk.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("makePluginEnvironment cannot run on main thread");
        }

        // data and dalvik-cache go under Plugin/<pkg>; signature, lib and apk go under Host/<pkg>;
        // the loop then adds the external folders.
        DefaultReturns.makeDirs(getPluginDir(pluginPkg));
        DefaultReturns.makeDirs(getPluginDataDir(pluginPkg));
        DefaultReturns.makeDirs(getDalvikCacheDir(pluginPkg));
        DefaultReturns.makeDirs(getLibDir(pluginPkg));
        DefaultReturns.makeDirs(getSignatureDir(pluginPkg));
        DefaultReturns.makeDirs(getApkDir(pluginPkg));

        for (String type : EXTERNAL_DIRS) {
            DefaultReturns.makeDirs(getExternalAppDir(pluginPkg, type));
        }
    }

    /**
     * 删除插件运行目录。
     */
    public static void deletePluginEnvironment(String pluginPkg) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("deletePluginEnvironment cannot run on main thread");
        }

        // Deleting Plugin/<pkg> and Host/<pkg> removes every internal directory that
        // makePluginEnvironment created; the loop handles the external ones.
        DefaultReturns.delete(getPluginDir(pluginPkg));
        DefaultReturns.delete(getHostPluginDir(pluginPkg));

        for (String type : EXTERNAL_DIRS) {
            DefaultReturns.delete(getExternalAppDir(pluginPkg, type));
        }
    }

    /**
     * 获取宿主进程使用的目录.
     */
    public static File getHostDir() {
        return hostDir;
    }

    /**
     * 获取虚拟的 User 目录.
     *
     * @param userId 虚拟 userId
     */
    public static File getUserDir(int userId) {
        // Example: userId 0 gives User/0.
        return new File(userDir, Integer.toString(userId));
    }

    /**
     * 获取 Android 目录.
     */
    public static File getAndroidDir() {
        return androidDir;
    }

    /**
     * 获取插件目录.
     *
     * @param pluginPkg 插件包名
     */
    public static File getPluginDir(String pluginPkg) {
        return new File(pluginDir, pluginPkg);
    }

    /**
     * 获取插件在宿主目录下的插件目录.
     *
     * @param pluginPkg 插件包名
     */
    public static File getHostPluginDir(String pluginPkg) {
        return new File(hostDir, pluginPkg);
    }

    /**
     * 获取插件数据目录.
     */
    public static File getPluginDataDir(String pluginPkg) {
        return new File(getPluginDir(pluginPkg), "data");
    }

    /**
     * 获取app，media的独立目录.
     *
     * @param pluginPkg 插件包名
     * @param type      data, media, obb, files, cache
     */
    public static File getExternalAppDir(String pluginPkg, String type) {
        // Builds <android>/<type>/<app package>/Android/<type>/<pluginPkg>. For example, Android
        // folder "/sdcard/Android", type "obb", app package p and plugin "x.y" give
        // /sdcard/Android/obb/p/Android/obb/x.y.
        return new File(androidDir.getPath() + File.separator + type + File.separator + AppInfo.getPackageName() + File.separator + "Android" + File.separator + type, pluginPkg);
    }

    /**
     * 获取apk目录.
     */
    private static File getApkDir(String pluginPkg) {
        return new File(getHostPluginDir(pluginPkg), "apk");
    }

    /**
     * 获取 base APK 路径.
     *
     * @param pluginPkg 插件包名
     */
    public static File getBaseApkFile(String pluginPkg) {
        // The name is fixed, so each plugin has exactly one base APK path,
        // Host/<pkg>/apk/base-1.apk.
        return new File(getApkDir(pluginPkg), "base-1.apk");
    }

    public static File getAccountRecordFile() {
        return new File(hostDir, "account_record");
    }

    public static File getJobRecordFile() {
        return new File(hostDir, "job_record");
    }

    public static File getUidListFile() {
        return new File(hostDir, "uid_list");
    }

    /**
     * 获取 Dalvik Cache 目录.
     *
     * @param pluginPkg 插件包名
     */
    public static File getDalvikCacheDir(String pluginPkg) {
        return new File(getPluginDir(pluginPkg), "dalvik-cache");
    }

    /**
     * 获取包含 .so 的 lib 目录.
     */
    public static File getLibDir(String pluginPkg) {
        return new File(getHostPluginDir(pluginPkg), "lib");
    }

    /**
     * 获取用户的 Lib 目录.
     *
     * @param pluginPkg  插件包名
     * @param pseudoUser 虚拟 User ID
     */
    public static File getLibDirForUser(String pluginPkg, int pseudoUser) {
        // Example: plugin "x.y" with user 10 gives User/10/x.y/lib.
        return new File(getUserDir(pseudoUser), pluginPkg + "/lib");
    }

    /**
     * 获取 odex 文件.
     */
    public static File getOptimizedDexFile(String pluginPkg) {
        File myOptimizedDir = getDalvikCacheDir(pluginPkg);
        File apkFile = getBaseApkFile(pluginPkg);
        String fileName = apkFile.getName().replace(File.separator, "@");
        if (fileName.startsWith("@")) {
            fileName = fileName.substring(1);
        }
        return new File(myOptimizedDir, fileName + "@" + "classes.dex");
    }

    /**
     * 获取指定 apk 的 odex 文件.
     */
    public static File getOptimizedDexFileFor(String pluginPkg, String apkPath) {
        File myOptimizedDir = getDalvikCacheDir(pluginPkg);
        File apkFile = new File(apkPath);
        String fileName = apkFile.getName().replace(File.separator, "@");
        if (fileName.startsWith("@")) {
            fileName = fileName.substring(1);
        }
        return new File(myOptimizedDir, fileName + "@" + "classes.dex");
    }

    public static File getSignatureDir(String pluginPkg) {
        return new File(getHostPluginDir(pluginPkg), "signature");
    }

    public static File getSignatureKeyFile(String pluginPkg, int callingUid) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; uid 10123 gives
        // signature_10123.key.
        return new File(getSignatureDir(pluginPkg), String.format(Locale.ENGLISH, "signature_%s.key", callingUid));
    }

    public static List<String> listSignatureFiles(String pluginPkg) {
        List<String> filePathList = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be read; that case and an
        // empty directory both return an empty list.
        File[] fileList = getSignatureDir(pluginPkg).listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File f : fileList) {
                filePathList.add(f.getPath());
            }
        }
        return filePathList;
    }
}
