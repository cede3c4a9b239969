/*
 * start passes the package name as an intent extra, and onCreate reads it and runs prepare on a
 * worker thread. If the core's plugin manager already has the package, the game launches.
 * Otherwise the device's copy of the APK is installed, and the install callback launches the game.
 * onStop finishes this screen only once launched is true.
 */
package tap.unclege.autoclick.autotap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.widget.Toast;

import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.core.activity.ActivityLauncher;
import tap.unclege.autoclick.autotap.core.install.IPluginPackageManager;
import tap.unclege.autoclick.autotap.core.install.InstallationCallback;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.service.BinderCache;
import tap.unclege.autoclick.autotap.pickcrafter.R;

/**
 * Shown while a game is readied: copied from the device into the sandbox the first time, then its
 * launcher activity started there. It closes once the game has covered it, or with a toast when
 * the game cannot start.
 */
public class LoadingActivity extends BaseActivity {
  private static final String TAG = LoadingActivity.class.getSimpleName();
  private static final String EXTRA_PACKAGE = "package";
  private String packageName;
  /**
   * volatile: launched is written on the worker or binder thread and read in onStop on the main
   * thread.
   */
  private volatile boolean launched;

  static void start(Context context, String packageName) {
    Intent intent = new Intent(context, LoadingActivity.class);
    intent.putExtra(EXTRA_PACKAGE, packageName);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_loading);
    packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
    // Without a package there is nothing to prepare, so the screen closes at once, with no toast.
    if (packageName == null) {
      finish();
      return;
    }
    // Binder calls to the core's package manager stay off the main thread.
    new Thread("LoadingActivity") {
      @Override
      public void run() {
        prepare();
      }
    }.start();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A stop before the launch, for example while an install is still running, keeps the activity
    // alive.
    if (launched) {
      finish();
    }
  }

  private void prepare() {
    final IPluginPackageManager pluginManager = BinderCache.getInstance().getPluginManager(this);
    if (pluginManager == null) {
      fail();
      return;
    }
    try {
      if (pluginManager.hasPackage(packageName)) {
        launch(pluginManager);
        return;
      }
      // The APK path comes from the device's own package manager. A package not installed on the
      // device throws NameNotFoundException and ends in fail.
      ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
      AppLog.debug(TAG, "install %s from %s", packageName, info.sourceDir);
      // The callbacks arrive later on a binder thread. onInstallFinished launches from there, and
      // fail posts its work to the UI thread.
      int result = pluginManager.installPackage(info.sourceDir, 0, new InstallationCallback.Stub() {
        @Override
        public void onInstallProgress(String pkg, int progress) {
          AppLog.debug(TAG, "install %s: %d%%", pkg, progress);
        }

        @Override
        public void onInstallFinished(String pkg) {
          AppAnalytics.INSTANCE.trackAppInstalled(pkg);
          launch(pluginManager);
        }

        @Override
        public void onInstallFailed(String pkg, int errorCode) {
          AppLog.error(TAG, "install %s failed: %d", pkg, errorCode);
          AppAnalytics.INSTANCE.trackAppInstallFailed(pkg);
          fail();
        }
      });
      // 1: queued; the callback tells the rest.
      if (result != 1) {
        // Example: a result of 0 logs "not queued: 0" and shows the failure toast.
        AppLog.error(TAG, "install %s not queued: %d", packageName, result);
        fail();
      }
    }
    catch (PackageManager.NameNotFoundException | RemoteException e) {
      // NameNotFoundException from the device lookup and RemoteException from the core both end in
      // the toast.
      AppLog.error(TAG, "prepare %s failed", e, packageName);
      fail();
    }
  }

  private void launch(IPluginPackageManager pluginManager) {
    Intent intent = null;
    try {
      // A RemoteException leaves intent null and takes the same fail path as a null intent.
      intent = pluginManager.getLaunchIntent(packageName);
    }
    catch (RemoteException e) {
      AppLog.error(TAG, "getLaunchIntent %s failed", e, packageName);
    }
    if (intent == null) {
      fail();
      return;
    }
    // Set first: the game may cover this screen before startActivity returns.
    launched = true;
    int result = ActivityLauncher.INSTANCE.startActivity(intent);
    AppLog.debug(TAG, "launch %s: %d", intent, result);
    // Only negative results count as failure. For 0 or more, onStop closes the screen once the
    // game covers it.
    if (result < 0) {
      fail();
    }
  }

  private void fail() {
    // prepare and the install callbacks run off the main thread, so the toast and finish are
    // posted to the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(LoadingActivity.this, R.string.game_start_failed, Toast.LENGTH_LONG).show();
        finish();
      }
    });
  }
}
