/*
 * Decides whether Google services packages can be brought into the sandbox, and brings them in.
 * One set of checks reads the process's bitness, whether the 64-bit companion host is installed,
 * and whether this host has any native library files. install works on its own thread: it resolves
 * the package list, gets the plugin package manager through BinderCache, and installs each package
 * that is on the device but not yet in the sandbox, straight from the device's apk path. A failure
 * on one package is logged and the loop goes on with the next.
 */
package tap.unclege.autoclick.autotap.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.install.IPluginPackageManager;
import tap.unclege.autoclick.autotap.core.install.InstallationCallback;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.service.BinderCache;
import tap.unclege.autoclick.autotap.pickcrafter.R;

/**
 * Copies the Google services packages from the device into the sandbox, so the game finds them
 * there, and tells whether this host can run them in 64 bits.
 */
public class GmsInstaller {
  private static final String TAG = GmsInstaller.class.getSimpleName();

  /**
   * Whether this process runs 64-bit code.
   */
  public static boolean is64Bit() {
    // Process.is64Bit exists from API 23; earlier versions fall back to the os.arch property, so a
    // value such as aarch64 or x86_64 counts as 64-bit and a missing property (default "") as
    // 32-bit.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Process.is64Bit();
    }
    return System.getProperty("os.arch", "").contains("64");
  }

  /**
   * Whether the 64-bit companion host package is installed on the device.
   */
  public static boolean hasPluginPackage(Context context) {
    try {
      // Flags 0 asks for no extra details; only whether the lookup throws matters.
      context.getPackageManager().getPackageInfo(AppInfo.getHost64PackageName(), 0);
      return true;
    }
    catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Whether this host ships native libraries for the ABI it runs with.
   */
  public static boolean hasNativeLibrary(Context context) {
    String dir = context.getApplicationInfo().nativeLibraryDir;
    // list returns null for a missing or unreadable directory and an empty array for an empty one;
    // both cases count as having no native library.
    String[] libraries = dir == null ? null : new File(dir).list();
    return libraries != null && libraries.length > 0;
  }

  /**
   * Installs, on a background thread, each of the packages (null: those of R.array.gms_packages)
   * that is on the device and not yet in the sandbox. The callback, if any, gets each install's
   * reports.
   */
  public static void install(Context context, final String[] packageNames, final InstallationCallback callback) {
    // Taken before the thread starts, so the thread keeps the application context and not the
    // caller's context.
    final Context appContext = context.getApplicationContext();
    new Thread("GmsInstaller") {
      @Override
      public void run() {
        // A null argument means the R.array.gms_packages list, which is read on the worker thread.
        String[] packages = packageNames != null ? packageNames : appContext.getResources().getStringArray(R.array.gms_packages);
        IPluginPackageManager pluginManager = BinderCache.getInstance().getPluginManager(appContext);
        // With no binder the thread ends here, and the callback is never called.
        if (pluginManager == null) {
          AppLog.error(TAG, "no plugin package manager, GMS not installed");
          return;
        }
        for (String packageName : packages) {
          try {
            // Packages already in the sandbox are skipped, so a second call does not reinstall
            // what the first one installed.
            if (pluginManager.hasPackage(packageName)) {
              continue;
            }
            // Throws NameNotFoundException when the package is missing from the device; that
            // package is then only logged.
            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(packageName, 0);
            // Installs from the device's own apk file (sourceDir) with flags 0; the result code is
            // only logged, never checked.
            int result = pluginManager.installPackage(info.sourceDir, 0, callback);
            AppLog.debug(TAG, "install %s: %d", packageName, result);
          }
          catch (PackageManager.NameNotFoundException e) {
            AppLog.debug(TAG, "%s is not on the device", packageName);
          }
          catch (RemoteException e) {
            AppLog.error(TAG, "install %s failed", e, packageName);
          }
        }
      }
    }.start();
  }
}
