/*
 * Prepares a plugin's files from a package already on the device, one step per method: its APK,
 * its signatures, its native libraries and its OBB files. Each step makes a Progress, which sends
 * 0 at once, and feeds it bytes or items as it works. On success it sends 100 and returns SUCCESS;
 * on a lookup or IO error it logs and returns FAILED. copyNativeLibs reads the base APK that
 * copyApk writes, so copyApk must run before it. A RemoteException from the callback is not caught
 * here and goes to the caller.
 */
package tap.unclege.autoclick.autotap.core.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tap.unclege.autoclick.autotap.core.b.PluginFiles;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.install.InstallationCallback;
import tap.unclege.autoclick.autotap.core.install.InstallationService;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.InstalledPackageCache;
import tap.unclege.autoclick.autotap.core.pkg.result.InstallResultCode;

/**
 * The install steps, run in the calling process. Only the package name is passed in, so the
 * source APK, its signatures and its OBB files are those of the package installed on the device;
 * the native libraries come from the plugin's own base APK. Every step reports 0-100 through
 * onInstallProgress and returns 1 on success or -110 on failure.
 */
public class InstallationServiceImpl implements InstallationService {
  private static final String TAG = InstallationServiceImpl.class.getSimpleName();

  /**
   * Used only by copyNativeLibs, to look up the package's setting.
   */
  private Context context;

  public InstallationServiceImpl(Context context) {
    this.context = context;
  }

  /**
   * Copies the device package's APK to the plugin's base APK path.
   */
  @Override public int copyApk(String packageName, InstallationCallback callback) throws RemoteException {
    try {
      PackageManager packageManager = ApkVerifier.getInstance().getPackageManager();
      File source = new File(packageManager.getApplicationInfo(packageName, 0).sourceDir);
      // The total is the source size in bytes, and copy adds each chunk read, so the percent
      // follows the bytes written.
      Progress progress = new Progress(packageName, callback, source.length());
      // copy closes the input stream itself and deletes a half-written target before it rethrows.
      copy(new FileInputStream(source), PluginFiles.getBaseApkFile(packageName), progress);
      progress.finish();
      return InstallResultCode.SUCCESS;
    } catch (PackageManager.NameNotFoundException | IOException e) {
      AppLog.error(TAG, "copy apk failed: " + packageName, e);
      return InstallResultCode.FAILED;
    }
  }

  /**
   * Writes the device package's signatures, one file each in signature order, into the plugin's
   * signature directory, replacing those saved before.
   */
  @Override public int saveSignatures(String packageName, InstallationCallback callback) throws RemoteException {
    try {
      PackageManager packageManager = ApkVerifier.getInstance().getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      // A null signatures array counts as none: no file is written, and only 0 and 100 are
      // reported.
      Signature[] signatures = packageInfo.signatures == null ? new Signature[0] : packageInfo.signatures;
      // Files from an earlier save are removed first. Example: the package had 3 signatures before
      // and has 2 now; without this, the file with index 2 would stay behind.
      for (String path : PluginFiles.listSignatureFiles(packageName)) {
        new File(path).delete();
      }
      // The total here is the number of signatures, so each file adds 1. With 2 signatures, the
      // first add gives 50 and finish gives 100.
      Progress progress = new Progress(packageName, callback, signatures.length);
      for (int i = 0; i < signatures.length; i++) {
        try (OutputStream out = new FileOutputStream(PluginFiles.getSignatureKeyFile(packageName, i))) {
          out.write(signatures[i].toByteArray());
        }
        progress.add(1);
      }
      progress.finish();
      return InstallResultCode.SUCCESS;
    } catch (PackageManager.NameNotFoundException | IOException e) {
      AppLog.error(TAG, "save signature failed: " + packageName, e);
      return InstallResultCode.FAILED;
    }
  }

  /**
   * Extracts lib/ABI/*.so of the plugin's base APK into its lib directory, for the first ABI of
   * the device (64-bit ones for a 64-bit plugin) that the APK has. An APK without any is done at
   * once.
   */
  @Override public int copyNativeLibs(String packageName, InstallationCallback callback) throws RemoteException {
    InstalledPackageCache.PackageSetting setting = InstalledPackageCache.getInstance(context).getPackageSetting(packageName);
    // A package with no setting, or one not marked bits64Only, gets the 32-bit ABI list.
    String[] abis = setting != null && setting.bits64Only ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
    try (ZipFile apk = new ZipFile(PluginFiles.getBaseApkFile(packageName))) {
      List<ZipEntry> libs = new ArrayList<>();
      // The outer loop stops at the first ABI that has any .so entry. Build lists ABIs in the
      // device's order of preference, so the most preferred ABI present in the APK wins, and
      // libraries of other ABIs are never mixed in.
      for (int i = 0; i < abis.length && libs.isEmpty(); i++) {
        String prefix = "lib/" + abis[i] + "/";
        for (Enumeration<? extends ZipEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
          ZipEntry entry = entries.nextElement();
          // Entries in deeper folders under the prefix match as well. Only their file name is kept
          // below, so two entries with the same file name end as one file.
          if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".so")) {
            libs.add(entry);
          }
        }
      }
      // The sum of the entries' uncompressed sizes is the total for Progress; with no libraries,
      // add is never called, and the step goes straight from 0 to 100.
      long total = 0;
      for (ZipEntry lib : libs) {
        total += lib.getSize();
      }
      Progress progress = new Progress(packageName, callback, total);
      File libDir = PluginFiles.getLibDir(packageName);
      for (ZipEntry lib : libs) {
        String name = lib.getName();
        // Example: the entry lib/arm64-v8a/libfoo.so becomes libfoo.so in the plugin's lib
        // directory.
        copy(apk.getInputStream(lib), new File(libDir, name.substring(name.lastIndexOf('/') + 1)), progress);
      }
      progress.finish();
      return InstallResultCode.SUCCESS;
    } catch (IOException e) {
      AppLog.error(TAG, "copy native libs failed: " + packageName, e);
      return InstallResultCode.FAILED;
    }
  }

  /**
   * Copies the device package's OBB files (Android/obb/PACKAGE) into the plugin's own obb
   * directory. A package without any is done at once.
   */
  @Override public int copyObbFiles(String packageName, InstallationCallback callback) throws RemoteException {
    // listFiles returns null when the folder is missing or is not a folder. That case is treated
    // as no OBB files.
    File[] obbFiles = new File(PluginFiles.getAndroidDir(), "obb" + File.separator + packageName).listFiles();
    if (obbFiles == null) {
      obbFiles = new File[0];
    }
    long total = 0;
    for (File obb : obbFiles) {
      total += obb.length();
    }
    Progress progress = new Progress(packageName, callback, total);
    try {
      File obbDir = PluginFiles.getExternalAppDir(packageName, "obb");
      for (File obb : obbFiles) {
        // Only plain files are copied; anything else in the folder is skipped.
        if (obb.isFile()) {
          copy(new FileInputStream(obb), new File(obbDir, obb.getName()), progress);
        }
      }
      progress.finish();
      return InstallResultCode.SUCCESS;
    } catch (IOException e) {
      AppLog.error(TAG, "copy obb files failed: " + packageName, e);
      return InstallResultCode.FAILED;
    }
  }

  /**
   * Closes the input. A target left half written is deleted.
   */
  private static void copy(InputStream input, File target, Progress progress) throws IOException, RemoteException {
    // try-with-resources closes both streams whether the copy ends or fails, and it takes
    // ownership of the input passed in.
    try (InputStream in = input; OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
        progress.add(count);
      }
    } catch (IOException | RemoteException e) {
      // The partial target is removed so that no truncated file is left. The exception is then
      // rethrown, so the calling step returns FAILED, or a RemoteException goes up to its caller.
      target.delete();
      throw e;
    }
  }

  /**
   * Reports 0 first, then every further 10 percent of the total, and 100 at the end.
   */
  private static class Progress {
    private final String packageName;
    private final InstallationCallback callback;
    private final long total;
    /**
     * Running count of units added so far, in the same unit as total.
     */
    private long done;
    /**
     * The last percent sent after the initial 0. It starts at 0, so the first report from add
     * needs at least 10.
     */
    private int reported;

    Progress(String packageName, InstallationCallback callback, long total) throws RemoteException {
      this.packageName = packageName;
      this.callback = callback;
      this.total = total;
      callback.onInstallProgress(packageName, 0);
    }

    void add(long count) throws RemoteException {
      done += count;
      // Example: total 1000. After 250 units, percent is 25, which is at least 0 + 10, so 25 is
      // sent and becomes reported; the next report then needs 35. Values of 100 or more are never
      // sent here; 100 comes only from finish.
      int percent = (int) (done * 100 / total);
      if (percent >= reported + 10 && percent < 100) {
        reported = percent;
        callback.onInstallProgress(packageName, percent);
      }
    }

    void finish() throws RemoteException {
      // 100 is sent whatever done reached, so each step ends with exactly one 100.
      callback.onInstallProgress(packageName, 100);
    }
  }
}
