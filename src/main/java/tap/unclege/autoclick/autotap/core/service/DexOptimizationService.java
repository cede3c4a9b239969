/*
 * Bound service that performs dex optimization of a plugin's APK in its own process. Clients call
 * optimizeDex through IDexOptimizationService. Each request is queued on a single-thread executor,
 * so optimizations run one at a time in arrival order. A task first has the handler start an IO
 * hook for the package and waits for it to start. It then builds a PluginClassLoader and reports
 * through the InstallationCallback. When the service is destroyed it posts a kill of its own
 * process.
 */
package tap.unclege.autoclick.autotap.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import tap.unclege.autoclick.autotap.core.hook.natives.IOHook;
import tap.unclege.autoclick.autotap.core.install.IDexOptimizationService;
import tap.unclege.autoclick.autotap.core.install.InstallationCallback;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.core.pkg.result.InstallResultCode;
import tap.unclege.autoclick.autotap.core.b.PluginClassLoader;
import tap.unclege.autoclick.autotap.core.b.PluginFiles;

public class DexOptimizationService extends Service {
  private static final String TAG = DexOptimizationService.class.getSimpleName();

  /**
   * Returns true on success and false when building the class loader throws an Exception; Errors
   * are not caught. All three paths come from PluginFiles for the given package.
   */
  public static boolean doDexOptimization(Context context, String packageName) {
    boolean result = true;

    long start = System.currentTimeMillis();
    String apkFile = PluginFiles.getBaseApkFile(packageName).getPath();
    String optimizedDirectory = PluginFiles.getDalvikCacheDir(packageName).getPath();
    String nativeLibraryDirectory = PluginFiles.getLibDir(packageName).getPath();

    try {
      AppLog.debug(TAG, "start doDexOptimization: %s, %s", packageName, apkFile);

      // constructing the class loader triggers dex optimization
      new PluginClassLoader(apkFile, optimizedDirectory, nativeLibraryDirectory, context.getClassLoader().getParent());

      AppLog.debug(TAG, "finish doDexOptimization (%d ms): %s, %s", System.currentTimeMillis() - start, packageName, apkFile);
    } catch (Exception e) {
      AppLog.error(TAG, "doDexOptimization exception: " + packageName, e);

      result = false;
    }

    return result;
  }

  @Override public void onCreate() {
    super.onCreate();

    AppLog.debug(TAG, "onCreate");

    // onCreate runs on the main thread, so this handler posts to the main looper, which is where
    // each task's IO hook is started.
    handler = new Handler();
  }

  @Override public void onDestroy() {
    super.onDestroy();

    AppLog.debug(TAG, "onDestroy");

    // Posting defers the kill until after onDestroy has returned.
    handler.post(new Runnable() {
      @Override public void run() {
        AppLog.debug(TAG, "kill service process");
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    });
  }

  private Handler handler;

  /**
   * A single worker keeps optimizations strictly sequential.
   */
  private Executor executor = Executors.newSingleThreadExecutor();

  private IDexOptimizationService.Stub binder = new IDexOptimizationService.Stub() {
    @Override public int optimizeDex(String packageName, InstallationCallback callback) throws RemoteException {
      executor.execute(new DexOptimizationTask(getApplicationContext(), packageName, handler, callback));

      // Returns immediately, before the optimization runs; the outcome reaches the client only
      // through the callback.
      return 1;
    }
  };

  @Override public IBinder onBind(Intent intent) {
    AppLog.debug(TAG, "onBind, %s", intent);

    return binder.asBinder();
  }

  private static class DexOptimizationTask implements Runnable {
    private final Object lock = new Object();

    /**
     * Read and written only while holding lock.
     */
    private boolean hookStarted;

    private Handler handler;

    private String packageName;

    private InstallationCallback callback;

    private Context context;

    DexOptimizationTask(Context context, String packageName, Handler handler, InstallationCallback callback) {
      this.packageName = packageName;
      this.callback = callback;
      this.context = context;
      this.handler = handler;
    }

    @Override public void run() {
      AppLog.debug(TAG, "start dexOptimization: %s", packageName);

      // the IO hook has to be started on the handler's thread before optimizing
      handler.post(new Runnable() {
        @Override public void run() {
          IOHook.startForDexOpt(packageName);

          synchronized (lock) {
            hookStarted = true;
            lock.notify();
          }
        }
      });

      // The worker blocks until the hook has started (the flag covers a notify that comes before
      // the wait); an interrupt is logged and optimization goes ahead.
      synchronized (lock) {
        try {
          while (!hookStarted) {
            lock.wait();
          }
        } catch (InterruptedException e) {
          AppLog.error(TAG, "wait IOHook exception", e);
        }
      }

      int result = InstallResultCode.SUCCESS;
      if (!doDexOptimization(context, packageName)) {
        // FAILED is the code passed to onInstallFailed, the failure path.
        result = InstallResultCode.FAILED;
      }

      // The callback is a remote object, so a RemoteException or other exception is logged instead
      // of stopping the worker thread.
      try {
        if (result == InstallResultCode.SUCCESS) {
          callback.onInstallFinished(packageName);
        } else {
          callback.onInstallFailed(packageName, result);
        }
      } catch (Exception e) {
        AppLog.warn(TAG, "callback result %d with exception %s", result, e.toString());
      }

      AppLog.debug(TAG, "finish dexOptimization: %s", packageName);
    }
  }

}
