/*
 * Installs an app's secondary dex files into its own class loader at runtime, and only does so
 * when the VM reports multidex capability and the loader already holds an element from the
 * secondary dex folder. extractMultiDexFilesIfNecessary is the entry point and calls
 * installMultiDexFiles. Below API 23 that method hands the work to the reflected install call;
 * from API 23 on, loadAndInstallDexFiles extracts and validates the zip files, then
 * installSecondaryDexes appends new elements to the loader's path list. The static
 * installedSourceDirs set is shared by every call in the process and lets each source dir be
 * installed once, on the API 23+ path. Failures are logged and reported as false rather than
 * thrown to the caller.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mirror.support.multidex.ref.MultiDexExtractorRef;
import mirror.support.multidex.ref.MultiDexRef;
import tap.unclege.autoclick.autotap.core.install.PackageEnvironment;
import tap.unclege.autoclick.autotap.core.reflect.Reflect;

public class MultiDexInstaller {
    private static final String TAG = MultiDexInstaller.class.getSimpleName();

    // Source dirs whose secondary dex files have already been installed
    private static final Set<String> installedSourceDirs = new HashSet();

    /**
     * Returns true only when three things hold: the capability flag is set, some dexElements
     * entry's toString contains the secondary folder name, and the install succeeds. Any exception
     * on the way is logged and gives false.
     */
    public static boolean extractMultiDexFilesIfNecessary(Application application) {
        try {
            ClassLoader classLoader = application.getClassLoader();
            AppLog.debug(TAG, "multi dex status: %s, %b, %s", System.getProperty("java.vm.version"), MultiDexRef.IS_VM_MULTIDEX_CAPABLE.get(), classLoader);
            if (MultiDexRef.IS_VM_MULTIDEX_CAPABLE.get().booleanValue()) {
                boolean hasSecondaryDex = false;
                if (classLoader instanceof BaseDexClassLoader) {
                    // Reaches pathList and then dexElements by reflection. A loader that is not a
                    // BaseDexClassLoader leaves hasSecondaryDex false, so nothing is installed.
                    Object dexElements = Reflect.readField(Reflect.readField(classLoader, "pathList"), "dexElements");
                    if (dexElements != null) {
                        for (Object obj : (Object[]) dexElements) {
                            if (obj.toString().contains(MultiDexRef.SECONDARY_FOLDER_NAME.get())) {
                                hasSecondaryDex = true;
                                break;
                            }
                        }
                    }
                }
                // Short-circuit: the install step runs only when a secondary element was found.
                if (hasSecondaryDex && installMultiDexFiles(application)) {
                    AppLog.debug(TAG, "multi dex class loader: %s", application.getClassLoader());
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "extractMultiDexFilesIfNecessary exception: " + application, e, new Object[0]);
        }
        return false;
    }

    /**
     * Returns true when the chosen install path finishes without an exception, and false after
     * logging otherwise.
     */
    private static boolean installMultiDexFiles(Application application) {
        try {
            AppLog.debug(TAG, "start install multi dex files");
            // Below API 23 the capability flag is cleared around install, so install does not
            // treat the VM as natively multidex and return early. The flag is set back to true
            // afterwards, even when install throws.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                MultiDexRef.IS_VM_MULTIDEX_CAPABLE.set(false);
                try {
                    MultiDexRef.install.call(application);
                } finally {
                    MultiDexRef.IS_VM_MULTIDEX_CAPABLE.set(true);
                }
            } else {
                loadAndInstallDexFiles(application);
            }
            AppLog.debug(TAG, "finish install multi dex files");
            return true;
        } catch (Exception e) {
            AppLog.error(TAG, "installMultiDexFiles exception: " + application, e, new Object[0]);
            return false;
        }
    }

    private static void loadAndInstallDexFiles(Application application) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ApplicationInfo applicationInfo = application.getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;
        // The source dir is recorded before extraction starts. If a later step throws, the dir
        // still counts as installed, so a second call returns here and does not retry.
        if (installedSourceDirs.contains(sourceDir)) {
            AppLog.debug(TAG, "already installed: %s, %s", application.getPackageName(), sourceDir);
            return;
        }
        installedSourceDirs.add(sourceDir);
        AppLog.debug(TAG, "clear old dex dir");
        // The old dex dir is cleared before anything new is extracted.
        MultiDexRef.clearOldDexDir.call(application);
        ClassLoader classLoader = application.getClassLoader();
        File dexDir = new File(applicationInfo.dataDir, MultiDexRef.SECONDARY_FOLDER_NAME.get());
        // The first pass passes false as the last argument. The retry below passes true, which the
        // log message describes as forcing a fresh load.
        List<File> dexFiles = MultiDexExtractorRef.load.call(application, applicationInfo, dexDir, false);
        if (MultiDexRef.checkValidZipFiles.call(dexFiles).booleanValue()) {
            installSecondaryDexes(classLoader, dexDir, dexFiles);
        } else {
            AppLog.debug(TAG, "existing files are invalid, force load again");
            dexFiles = MultiDexExtractorRef.load.call(application, applicationInfo, dexDir, true);
            if (MultiDexRef.checkValidZipFiles.call(dexFiles).booleanValue()) {
                installSecondaryDexes(classLoader, dexDir, dexFiles);
            } else {
                // Both passes produced invalid zips. installMultiDexFiles catches this exception
                // and returns false.
                throw new RuntimeException("zip files were not valid");
            }
        }
        if (dexFiles != null) {
            // Logs each extracted file with its size; a file that does not exist is logged as 0.
            for (File extractedFile : dexFiles) {
                AppLog.debug(TAG, "extracted file: %s, %d", extractedFile, Long.valueOf(extractedFile.exists() ? extractedFile.length() : 0L));
            }
        }
    }

    /**
     * A null dexFiles becomes an empty list. The list is copied into an ArrayList because the
     * fallback factory method's signature takes ArrayList. The elements it builds are passed to
     * expandFieldArray for the "dexElements" field, and PackageEnvironment is told about the
     * change afterwards.
     */
    public static void installSecondaryDexes(ClassLoader classLoader, File dexDir, List<File> dexFiles) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object pathList = Reflect.readField(classLoader, "pathList");
        ArrayList<IOException> suppressedExceptions = new ArrayList<>();
        AppLog.debug(TAG, "installSecondaryDexes: %s, %s", dexDir, dexFiles);
        Object[] elements = makeDexElements(pathList, dexFiles == null ? new ArrayList<>() : new ArrayList<>(dexFiles), dexDir, suppressedExceptions);
        MultiDexRef.expandFieldArray.call(pathList, "dexElements", elements);
        PackageEnvironment.onPathListChanged(pathList);
    }

    // Prefers makePathElements and falls back to makeDexElements on older runtimes
    private static Object[] makeDexElements(Object pathList, ArrayList<File> files, File dexDir, ArrayList<IOException> suppressedExceptions) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Object[] elements;
        // Looks the method up by name and parameter types. A (List, File, List) signature is tried
        // first, then (ArrayList, File, ArrayList); if neither is found the method returns null
        // elements.
        Method method = MultiDexRef.findMethod.call(pathList, "makePathElements", new Class[]{List.class, File.class, List.class});
        if (method == null) {
            AppLog.debug(TAG, "makePathElements fallback to makeDexElements");
            method = MultiDexRef.findMethod.call(pathList, "makeDexElements", new Class[]{ArrayList.class, File.class, ArrayList.class});
        }
        if (method != null) {
            elements = (Object[]) method.invoke(pathList, files, dexDir, suppressedExceptions);
            AppLog.debug(TAG, "makeDexElements: %s", Arrays.toString(elements));
        } else {
            AppLog.warn(TAG, "makeDexElements failed");
            elements = null;
        }
        return elements;
    }
}
