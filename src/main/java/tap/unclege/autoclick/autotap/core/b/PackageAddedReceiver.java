/*
 * Listens to package broadcasts and reacts when the 64-bit host package is installed. After any
 * broadcast it schedules a single package-changed notification to ApkVerifier on the main thread.
 * Broadcasts that arrive within one second of each other are merged into one notification.
 */
package tap.unclege.autoclick.autotap.core.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import tap.unclege.autoclick.autotap.core.ActivityTracker;
import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

public class PackageAddedReceiver extends BroadcastReceiver {
    private static final String TAG = PackageAddedReceiver.class.getSimpleName();
    /**
     * Shared by all receiver instances and created by the first constructor call, so every
     * instance posts to the same main-thread queue.
     */
    private static Handler mainHandler;

    /**
     * A single shared Runnable is needed so that removeCallbacks can find and cancel an earlier
     * pending post of it.
     */
    private static Runnable packageChangedTask = new Runnable() {
        @Override
        public void run() {
            ApkVerifier.getInstance().onPackageChanged();
        }
    };

    public PackageAddedReceiver() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Every broadcast cancels the pending task and reposts it, which restarts the one-second
     * timer; three broadcasts 300 ms apart lead to one onPackageChanged call about one second
     * after the last.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug(TAG, "onReceive: %s", intent);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                // For package broadcasts the data URI has the form "package:<name>", so the
                // scheme-specific part is the package name.
                String packageName = uri.getSchemeSpecificPart();
                if (packageName.equals(AppInfo.getHost64PackageName())) {
                    AppLog.debug(TAG, "64 bits host is installed: %s", packageName);
                    ActivityTracker.getInstance().onHost64Installed(context);
                }
            }
        }

        // 移除已存在的
        mainHandler.removeCallbacks(packageChangedTask);

        // 发起延时
        mainHandler.postDelayed(packageChangedTask, 1000L);
    }
}
