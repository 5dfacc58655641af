/*
 * Robolectric tests of the launcher screen. Each test starts the activity through the manifest's
 * launch intent, changes accessibility or notification-listener state, launches again and reads
 * the labels' text and colour. launch waits until a worker thread has filled the accessibility
 * label, so every assertion reads settled text. Each state change is followed by a new launch
 * before its labels are checked.
 */
package me.renlelio.wehelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Starts the manifest's launcher activity and waits for its worker thread's label update. */
  static Activity launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Resolving the activity from the launcher intent tests what the manifest really starts; the
    // first test then checks that this is MainActivity.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
    TextView label = activity.findViewById(R.id.label_accessible);
    // Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each time so a
    // posted label update can run; if the label is still empty, the activity is returned anyway
    // and the text assertions fail.
    for (int i = 0; i < 500 && label.length() == 0; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return activity;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static int color(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getCurrentTextColor();
  }

  private static void enableAccessibilityServices(String... classNames) throws Exception {
    List<AccessibilityServiceInfo> infos = new ArrayList<>();
    for (String className : classNames) {
      AccessibilityServiceInfo info = new AccessibilityServiceInfo();
      // The component name is set reflectively, so each entry carries this app's package with the
      // given class name, which is what the label check must match.
      AccessibilityServiceInfo.class.getMethod("setComponentName", ComponentName.class)
          .invoke(info, new ComponentName(RuntimeEnvironment.getApplication(), className));
      infos.add(info);
    }
    // Replaces the whole enabled list on each call, so a caller passes every service that should
    // be on at once.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class))
        .setEnabledAccessibilityServiceList(infos);
  }

  @Test
  @Config(qualifiers = "w360dp-xxhdpi")
  public void mainScreenOpensWithImagesSizedToContentWidth() throws Exception {
    Activity activity = launch();
    assertEquals(MainActivity.class, activity.getClass());
    for (int id : new int[] {R.id.image_accessibility, R.id.image_notification}) {
      View image = activity.findViewById(id);
      // At xxhdpi one dp is 3 px, so the 360dp screen is 1080 px wide; both images are expected at
      // 1007 px wide and 341 px high.
      assertEquals(1007, image.getLayoutParams().width);
      assertEquals(341, image.getLayoutParams().height);
    }
  }

  @Test
  public void accessibilityLabelIsOnOnlyForThisAppsMonitorService() throws Exception {
    Activity activity = launch();
    assertEquals("辅助功能未打开", text(activity, R.id.label_accessible));
    assertEquals(Color.RED, color(activity, R.id.label_accessible));

    // Another service alone must leave the label off, because the match is on this app's
    // MonitorService component.
    enableAccessibilityServices("com.example.OtherService");
    assertEquals("辅助功能未打开", text(launch(), R.id.label_accessible));

    enableAccessibilityServices("com.example.OtherService", MonitorService.class.getName());
    activity = launch();
    assertEquals("辅助功能已打开", text(activity, R.id.label_accessible));
    // 0xFF009588 is the opaque colour expected for any enabled permission, here and for the
    // notification label.
    assertEquals(0xFF009588, color(activity, R.id.label_accessible));
    assertEquals("已开启 微信电话 自动接听功能", text(activity, R.id.label_text));
  }

  @Test
  public void notificationLabelTellsWhetherTheListenerIsEnabled() throws Exception {
    Activity activity = launch();
    assertEquals("通知使用权未打开", text(activity, R.id.label_notification));
    assertEquals(Color.RED, color(activity, R.id.label_notification));

    // Writes the flattened component name, package and class joined by a slash, into the secure
    // setting that lists enabled listeners.
    Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(activity, NotificationService.class).flattenToString());
    activity = launch();
    assertEquals("通知使用权已打开", text(activity, R.id.label_notification));
    assertEquals(0xFF009588, color(activity, R.id.label_notification));
  }

  @Test
  public void buttonsOpenTheirSettingsScreens() throws Exception {
    Activity activity = launch();
    activity.findViewById(R.id.button_accessibility).performClick();
    // getNextStartedActivity removes the start it returns, so the second check sees only the
    // notification button's intent.
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
    activity.findViewById(R.id.button_notification).performClick();
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
  }
}
