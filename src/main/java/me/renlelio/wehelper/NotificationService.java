/*
 * For each posted notification, fires its content intent only when it comes from WECHAT_PACKAGE,
 * has body text containing 通话 and carries an intent. That intent opens the screen MonitorService
 * then searches and clicks.
 */
package me.renlelio.wehelper;

import android.app.Notification;
import android.app.PendingIntent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** Opens WeChat's call screen from its call notification, so that MonitorService can answer. */
public class NotificationService extends NotificationListenerService {

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    Notification notification = sbn.getNotification();
    // A notification without body text gives null here and is skipped by the check below.
    CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    if (MonitorService.WECHAT_PACKAGE.equals(sbn.getPackageName()) && text != null
        && text.toString().contains("通话") && notification.contentIntent != null) {
      try {
        notification.contentIntent.send();
      } catch (PendingIntent.CanceledException e) {
        // The call ended before its screen could be opened.
      }
    }
  }
}
