/*
 * Short-lived service that enters the foreground with the shared notification and then stops
 * itself one second later. When destroyed it removes its foreground notification.
 * buildNotification is also used by CoreService.startKeepAlive, and both use NOTIFY_ID.
 */
package tap.unclege.autoclick.autotap.core.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import tap.unclege.autoclick.autotap.core.AppInfo;
import tap.unclege.autoclick.autotap.core.R;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

public class ForegroundService extends Service {
  private static final String TAG = ForegroundService.class.getSimpleName();

  @Override public void onCreate() {
    super.onCreate();

    AppLog.debug(TAG, "onCreate");

    try {
      startForeground(NOTIFY_ID, buildNotification(this));

      // The handler is bound to the main looper because onCreate runs there; the stop fires after
      // 1000 ms.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          stopSelf();
        }
      }, 1000);

    } catch (Throwable ignored) {
    }
  }

  @Override public void onDestroy() {
    AppLog.debug(TAG, "onDestroy");

    // Passing true also removes the notification posted under NOTIFY_ID.
    stopForeground(true);

    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  public static Notification buildNotification(Context context) {
    Intent intent = new Intent();
    // Tapping the notification opens the app's launcher component.
    intent.setComponent(AppInfo.getLauncherComponent());

    // The request code NOTIFY_ID with flags 0 creates or reuses the matching PendingIntent;
    // minimum priority keeps the notification low in the shade.
    return new Notification.Builder(context).setSmallIcon(R.drawable.logo).setContentTitle(context.getString(R.string.foreground_title)).setContentText(context.getString(R.string.foreground_content)).setContentIntent(PendingIntent.getActivity(context, NOTIFY_ID, intent, 0)).setStyle(null).setPriority(Notification.PRIORITY_MIN).build();
  }

  static final int NOTIFY_ID = 500520;
}
