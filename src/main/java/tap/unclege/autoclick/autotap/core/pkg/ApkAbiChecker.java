/*
 * Reads an APK as a zip archive, collects the ABI directory names under lib/ that hold .so files,
 * and decides from their suffix whether the APK needs or accepts a 64-bit process. getAbis does
 * the scan and answers null when the archive cannot be opened. is64Bit and supports64Bit each call
 * it, so every call reopens and scans the file.
 */
package tap.unclege.autoclick.autotap.core.pkg;

import android.os.Build;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tells from the native libraries an APK ships ("lib/<abi>/*.so") in which bitness it can run.
 * 64-bit ABI names (arm64-v8a, x86_64, mips64) end in "64".
 */
public class ApkAbiChecker {
    private static final String TAG = ApkAbiChecker.class.getSimpleName();

    /**
     * Whether the device can run a 64-bit host at all.
     */
    public static boolean isHostSupported() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * True when the APK ships 64-bit libraries only, so it must run in a 64-bit process.
     */
    public static boolean is64Bit(String apkPath) {
        Set<String> abis = getAbis(apkPath);
        // An unreadable APK, or one without native code, is not treated as 64-bit only.
        if (abis == null || abis.isEmpty()) {
            return false;
        }
        for (String abi : abis) {
            // Any 32-bit ABI means a 32-bit process will do; {arm64-v8a, armeabi-v7a} gives false.
            if (!abi.endsWith("64")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the APK can run in a 64-bit process: it ships no libraries or 64-bit ones.
     */
    public static boolean supports64Bit(String apkPath) {
        Set<String> abis = getAbis(apkPath);
        if (abis == null) {
            return false;
        }
        if (abis.isEmpty()) {
            // No native libraries means nothing ties the APK to one bitness.
            return true;
        }
        for (String abi : abis) {
            // One 64-bit ABI is enough: {arm64-v8a, armeabi-v7a} gives true, {armeabi-v7a} alone
            // gives false.
            if (abi.endsWith("64")) {
                return true;
            }
        }
        return false;
    }

    // Null when the APK cannot be read.
    private static Set<String> getAbis(String apkPath) {
        Set<String> abis = new HashSet<>();
        try (ZipFile zip = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    // Searching from index 4 skips the slash of "lib/"; for "lib/x86_64/libfoo.so"
                    // end is 10 and the ABI is "x86_64". end > 4 drops "lib/a.so", where indexOf
                    // gives -1, and an empty name as in "lib//a.so".
                    int end = name.indexOf('/', 4);
                    if (end > 4) {
                        abis.add(name.substring(4, end));
                    }
                }
            }
        } catch (IOException e) {
            AppLog.error(TAG, "getAbis exception: %s", e, apkPath);
            return null;
        }
        return abis;
    }
}
