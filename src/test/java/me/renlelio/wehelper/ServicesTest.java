/*
 * Robolectric tests that drive both services directly. service finds the class the manifest
 * registers for an action and creates it; clicks hands MonitorService a node tree in one event and
 * reads back the actions recorded on a node; post delivers a built notification to
 * NotificationService and returns the activity it started. Only WeChat's package together with
 * matching content may lead to a click or a started activity.
 */
package me.renlelio.wehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

  private final Application mApp = RuntimeEnvironment.getApplication();

  /** Creates the service that the manifest registers for the action. */
  private Service service(String action) throws Exception {
    // Takes the first service the package resolves for the action; an empty list makes get(0)
    // throw, so a missing manifest registration fails the test.
    String name = mApp.getPackageManager()
        .queryIntentServices(new Intent(action).setPackage(mApp.getPackageName()), 0)
        .get(0).serviceInfo.name;
    return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
  }

  private static AccessibilityNodeInfo node(String text, AccessibilityNodeInfo... children) {
    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
    node.setText(text);
    for (AccessibilityNodeInfo child : children) {
      // The shadow links the child to its parent so that getChildCount and getChild see it in the
      // tree.
      shadowOf(node).addChild(child);
    }
    return node;
  }

  /** Shows the window to the service in an event from the package; returns each node's clicks. */
  private List<Integer> clicks(String packageName, AccessibilityNodeInfo window,
      AccessibilityNodeInfo node) throws Exception {
    MonitorService service =
        (MonitorService) service("android.accessibilityservice.AccessibilityService");
    shadowOf(service).setRootInActiveWindow(window);
    // MonitorService never checks the event type; only the package name set next decides whether
    // the window is searched.
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    event.setPackageName(packageName);
    service.onAccessibilityEvent(event);
    return shadowOf(node).getPerformedActions();
  }

  @Test
  public void monitorServiceAnswersOnlyWeChatsCallScreen() throws Exception {
    AccessibilityNodeInfo hangUp = node("挂断");
    AccessibilityNodeInfo answer = node(null);
    // This node has no text, only a content description, so the test covers the second half of the
    // match.
    answer.setContentDescription("接听");
    // The answer sits two levels down, after the hang-up node, so the search must pass a sibling
    // that does not match.
    AccessibilityNodeInfo callScreen = node("微信", node(null, hangUp, answer));

    assertTrue(clicks("com.example", callScreen, answer).isEmpty());
    // In WeChat's package a screen without a matching node must leave every node unclicked.
    assertTrue(clicks("com.tencent.mm", node("聊天", hangUp), hangUp).isEmpty());
    assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK),
        clicks("com.tencent.mm", callScreen, answer));
    // Confirms the search stopped at the answer and never clicked the earlier sibling.
    assertTrue(shadowOf(hangUp).getPerformedActions().isEmpty());
  }

  private Intent post(String packageName, String text) throws Exception {
    // The notification text doubles as the intent's action, so the started activity's action shows
    // which notification was opened.
    PendingIntent open = PendingIntent.getActivity(mApp, 0, new Intent(text), PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(mApp, "calls")
        .setContentText(text).setContentIntent(open).build();
    ((NotificationService) service("android.service.notification.NotificationListenerService"))
        .onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
            notification, Process.myUserHandle(), null, 0));
    // Null when the service started nothing.
    return shadowOf(mApp).getNextStartedActivity();
  }

  @Test
  public void notificationServiceOpensOnlyWeChatsCallNotification() throws Exception {
    assertNull(post("com.tencent.mm", "你好"));
    // Call text from another package must be ignored.
    assertNull(post("com.example", "邀请你语音通话"));
    assertEquals("邀请你视频通话", post("com.tencent.mm", "邀请你视频通话").getAction());
  }
}
