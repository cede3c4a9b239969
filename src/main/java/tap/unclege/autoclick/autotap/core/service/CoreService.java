/*
 * Service started by CoreServiceProvider and returned as sticky so the system recreates it after a
 * kill. A static reference to the running instance exists between onCreate and onDestroy.
 * startKeepAlive puts it in the foreground with ForegroundService's notification and ID, then
 * starts ForegroundService. stopKeepAlive, also run from onDestroy, leaves the foreground state.
 */
package tap.unclege.autoclick.autotap.core.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

public class CoreService extends Service {
  private static final String TAG = CoreService.class.getSimpleName();

  /**
   * Null before onCreate and after onDestroy, so callers of getInstance must check it.
   */
  private static CoreService sInstance = null;

  public static CoreService getInstance() {
    return sInstance;
  }

  @Override public void onCreate() {
    super.onCreate();

    AppLog.debug(TAG, "onCreate");

    sInstance = this;
  }

  @Override public void onDestroy() {
    super.onDestroy();

    AppLog.debug(TAG, "onDestroy");

    stopKeepAlive();

    sInstance = null;
  }

  @Override public IBinder onBind(Intent intent) {
    // The service is only ever started, never bound.
    throw new UnsupportedOperationException("cannot bind to CoreService");
  }

  @Override public int onStartCommand(Intent intent, int flag, int startId) {
    AppLog.debug(TAG, "onStartCommand, intent=%s, flags=%d, startId=%d", intent, flag, startId);

    return START_STICKY;
  }

  public void startKeepAlive() {
    AppLog.debug(TAG, "start keep alive");

    // Uses the same NOTIFY_ID that ForegroundService uses for its own foreground notification.
    startForeground(ForegroundService.NOTIFY_ID, ForegroundService.buildNotification(CoreService.this));

    try {
      Intent i = new Intent();
      i.setComponent(new ComponentName(AppInfo.getPackageName(), ForegroundService.class.getName()));
      // Any failure to start ForegroundService is swallowed; this service is already in the
      // foreground at this point.
      startService(i);
    } catch (Throwable ignored) {
    }
  }

  public void stopKeepAlive() {
    AppLog.debug(TAG, "stop keep alive");

    // Passing false leaves the posted notification in place while dropping foreground status.
    stopForeground(false);
  }

}
