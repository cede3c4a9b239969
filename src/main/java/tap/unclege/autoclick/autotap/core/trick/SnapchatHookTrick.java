/*
 * When the I/O hook starts, looks up one installed package's ApplicationInfo through ApkVerifier
 * and passes its native library directory, with the running SDK level and a true flag, to a native
 * IOHook entry point.
 */
package tap.unclege.autoclick.autotap.core.trick;

import android.os.Build;

import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * starts the native snapchat hook with the app's native library dir
 */
class SnapchatHookTrick extends Trick {
    private static final String TAG = SnapchatHookTrick.class.getSimpleName();

    @Override
    public void onStartIOHook() {
        String pkg = "com.snapchat.android";
        // Flags 0 ask for no extra ApplicationInfo data; only nativeLibraryDir is used.
        String nativeLibDir = ApkVerifier.getInstance().getApplicationInfo(pkg, 0).nativeLibraryDir;
        AppLog.debug(TAG, "onStartIOHook: %s", nativeLibDir);
        IOHook.nativeStartHookForSnapChat(Build.VERSION.SDK_INT, true, nativeLibDir);
    }
}
