/*
 * Notification listener that only logs each posted and each removed status-bar notification; it
 * keeps no state and takes no other action.
 */
package tap.unclege.autoclick.autotap.core.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP) public class NotificationListener extends NotificationListenerService {
  private static String TAG = NotificationListener.class.getSimpleName();

  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    AppLog.debug(TAG, "onNotificationPosted: %s", sbn);
  }

  @Override public void onNotificationRemoved(StatusBarNotification sbn) {
    AppLog.debug(TAG, "onNotificationRemoved: %s", sbn);
  }

}
