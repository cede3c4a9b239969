/*
 * Static helpers for a plugin's runtime. They decide 32-bit mode from the device's install of the
 * package, check the 64-bit host's presence and version, build one PluginClassLoader per plugin,
 * and make package contexts. The device-side calls use the context that ApkVerifier was given at
 * init. Class loaders are cached in a map guarded by its own lock, and removeCache clears an entry
 * when a package's APK changes.
 */
package tap.unclege.autoclick.autotap.core.install;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.b.PluginClassLoader;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * What a plugin runs with: its class loader and context, the bitness the device chose for it, and
 * the state of the 64-bit host.
 */
public class PackageEnvironment {
    private static final String TAG = PackageEnvironment.class.getSimpleName();

    // <package_name, class loader over the plugin's APK>
    private static final Map<String, ClassLoader> classLoaders = new HashMap<>();

    /**
     * A package the device itself runs in 32 bits (its native library dir is not a 64-bit one)
     * runs in 32 bits here too. A package unknown to the device is not forced.
     */
    public static boolean isForce32Bit(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // Example: a nativeLibraryDir ending in "arm64" is not forced, one ending in "arm" is
            // forced, and a null dir is not forced.
            return info.nativeLibraryDir != null && !info.nativeLibraryDir.endsWith("64");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Drops what was built from the package's previous APK.
     */
    public static void removeCache(String packageName) {
        synchronized (classLoaders) {
            classLoaders.remove(packageName);
        }
    }

    /**
     * A package that came with the device's system image.
     */
    public static boolean isPreinstalledPackage(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // FLAG_SYSTEM is set for apps in the system image, updated ones included.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the 64-bit host is installed on the device.
     */
    public static boolean isHost64Installed() {
        return ApkVerifier.getInstance().isInstalled(AppInfo.getHost64PackageName());
    }

    /**
     * Whether the installed 64-bit host is older than this host.
     */
    public static boolean isHost64Outdated() {
        PackageManager pm = ApkVerifier.getInstance().getPackageManager();
        try {
            int hostVersion = pm.getPackageInfo(AppInfo.getHostPackageName(), 0).versionCode;
            int host64Version = pm.getPackageInfo(AppInfo.getHost64PackageName(), 0).versionCode;
            // If either package is missing, the lookup throws and the result is false, so an
            // absent 64-bit host never counts as outdated.
            return host64Version < hostVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A class loader over the plugin's APK, made once per package, for the plugin's Parcelable
     * extras. Null when the package is no plugin.
     */
    public static ClassLoader getClassLoader(String packageName) {
        synchronized (classLoaders) {
            ClassLoader loader = classLoaders.get(packageName);
            if (loader == null) {
                ApplicationInfo info = ApkVerifier.getInstance().getApplicationInfo(packageName, 0);
                if (info == null) {
                    // A miss is not cached, so a package that becomes a plugin later gets its
                    // loader on the next call.
                    return null;
                }
                // The parent is the host loader's parent, so class lookups go to the platform's
                // loader and then the plugin's APK, skipping the host app's own classes.
                loader = new PluginClassLoader(info.sourceDir, PluginFiles.getDalvikCacheDir(packageName).getPath(), info.nativeLibraryDir,
                        ApkVerifier.getInstance().getContext().getClassLoader().getParent());
                classLoaders.put(packageName, loader);
            }
            return loader;
        }
    }

    /**
     * Told when secondary dex files were added to an app's class loader.
     */
    public static void onPathListChanged(Object pathList) {
        AppLog.debug(TAG, "onPathListChanged: %s", pathList);
    }

    /**
     * A context of the package installed on the device, for its resources and styles; null if it
     * cannot be made.
     */
    public static Context getPackageContext(String packageName) {
        try {
            // CONTEXT_IGNORE_SECURITY lets a context for another app's package be created even
            // when that package would otherwise be refused.
            return ApkVerifier.getInstance().getContext().createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.warn(TAG, "getPackageContext: %s", e, packageName);
            return null;
        }
    }
}
