/*
 * Shows whether this app's accessibility service and notification listener are enabled, and opens
 * the matching system settings screens. onCreate sizes two images to the screen width and starts
 * an update check. onResume refreshes both status labels each time the screen comes back to the
 * front. The accessibility check runs on a background thread and posts its result through
 * mHandler, so the label changes happen on the handler's thread. The notification check reads a
 * secure setting directly on the calling thread.
 */
package me.renlelio.wehelper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;

import java.util.List;

public class MainActivity extends BaseActivity {

  /**
   * Built once and shared by every instance; it opens the system accessibility settings list.
   */
  private static final Intent sSettingsIntent =
      new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
  private static final int MSG_LABEL_STATUS = 0;

  private TextView mAccessibleLabel, mNotificationLabel, mLabelText;

  /**
   * Receives the background check's result: an arg1 of 0 shows disabled, and any other value shows
   * enabled.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_LABEL_STATUS:
          if (msg.arg1 == 0) {
            changeLabelStatus(false);
          } else {
            changeLabelStatus(true);
          }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);

    setContentView(R.layout.main);

    UmengUpdateAgent.update(this);
    UmengUpdateAgent.setUpdateOnlyWifi(false);

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    final float scale = metrics.density;
    // Converts 12dp to pixels, with 0.5 added so the later int cast rounds; for example, density 3
    // gives 36.5.
    final float padding = 12 * scale + 0.5f;
    final int screenWidth = metrics.widthPixels;
    // Leaves that padding on both sides; for example, a 1080 px screen at density 3 gives 1080 -
    // 73 = 1007.
    final int realContentWidth = (int) (screenWidth - padding * 2);
    // Keeps a 1080:366 aspect ratio; for width 1007, 366 * 1007 / 1080 ≈ 341.26, which truncates
    // to 341.
    final int realContentHeight = (int) (366f * realContentWidth / 1080f);

    // Both images share this one params object, so they always get the same size.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(realContentWidth, realContentHeight);
    ImageView accImg = findViewById(R.id.image_accessibility);
    ImageView notificationImg = findViewById(R.id.image_notification);
    mAccessibleLabel = findViewById(R.id.label_accessible);
    mNotificationLabel = findViewById(R.id.label_notification);
    mLabelText = findViewById(R.id.label_text);

    accImg.setLayoutParams(lp);
    notificationImg.setLayoutParams(lp);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The result arrives asynchronously, so the accessibility label keeps its current text until
    // the handler message is processed.
    getAccessibleEnabledState();
    boolean isNotificationEnabled = isNotificationEnabled();
    mNotificationLabel.setTextColor(isNotificationEnabled ? 0xFF009588 : Color.RED);
    mNotificationLabel.setText(isNotificationEnabled ? "通知使用权已打开" : "通知使用权未打开");
  }

  /**
   * Updates both the status label and the explanatory text from one flag.
   */
  private void changeLabelStatus(boolean isAccessibilityEnabled) {
    mAccessibleLabel.setTextColor(isAccessibilityEnabled ? 0xFF009588 : Color.RED);
    mAccessibleLabel.setText(isAccessibilityEnabled ? "辅助功能已打开" : "辅助功能未打开");
    mLabelText.setText(isAccessibilityEnabled ? "已开启 微信电话 自动接听功能" : "请启用辅助功能，以开启 微信电话 自动接听");
  }

  public void onNotificationEnableButtonClicked(View view) {
    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    startActivity(intent);
  }

  public void onSettingsClicked(View view) {
    startActivity(sSettingsIntent);
  }

  /**
   * Returns nothing; it queries the enabled services off the main thread and reports through
   * mHandler.
   */
  private void getAccessibleEnabledState() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        AccessibilityManager manager =
            (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The message is obtained up front and sent exactly once on either path.
        Message msg = mHandler.obtainMessage(MSG_LABEL_STATUS);
        List<AccessibilityServiceInfo> runningServices =
            manager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
        for (AccessibilityServiceInfo info : runningServices) {
          // Compares against the short component id form, package plus "/.MonitorService".
          if ((getPackageName() + "/.MonitorService").equals(info.getId())) {
            msg.arg1 = 1;
            msg.sendToTarget();
            return;
          }
        }
        msg.arg1 = 0;
        msg.sendToTarget();
      }
    }).start();
  }

  private boolean isNotificationEnabled() {
    // Reads the stored list of enabled listener components; null or empty means none are enabled.
    String enabledString = Settings.Secure.getString(getContentResolver(),
        "enabled_notification_listeners");
    // Uses a substring match on the full component name rather than splitting the list into
    // entries.
    return !TextUtils.isEmpty(enabledString)
        && enabledString.contains(getPackageName() + "/" + getPackageName() + ".NotificationService");
  }
}
