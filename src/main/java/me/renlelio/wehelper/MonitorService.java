/*
 * Watches accessibility events from WeChat's package and, on each one, searches the active
 * window's node tree for a node whose text or content description equals ANSWER exactly, then
 * clicks the first match. WECHAT_PACKAGE is also read by NotificationService, so both services
 * agree on which app they act for.
 */
package me.renlelio.wehelper;

import android.accessibilityservice.AccessibilityService;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/** Answers WeChat calls: clicks the "接听" control when WeChat shows its incoming-call screen. */
public class MonitorService extends AccessibilityService {

  static final String WECHAT_PACKAGE = "com.tencent.mm";
  private static final String ANSWER = "接听";

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    // Events from any other app return before the window is read, so only WeChat's screens are
    // ever searched.
    if (!TextUtils.equals(WECHAT_PACKAGE, event.getPackageName())) {
      return;
    }
    AccessibilityNodeInfo answer = findAnswer(getRootInActiveWindow());
    if (answer != null) {
      answer.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
  }

  /**
   * Checks a node before its children, and children in index order, so the first match in that
   * order wins; a null root or child yields null for that branch.
   */
  private static AccessibilityNodeInfo findAnswer(AccessibilityNodeInfo node) {
    if (node == null) {
      return null;
    }
    if (TextUtils.equals(ANSWER, node.getText())
        || TextUtils.equals(ANSWER, node.getContentDescription())) {
      return node;
    }
    for (int i = 0; i < node.getChildCount(); i++) {
      AccessibilityNodeInfo answer = findAnswer(node.getChild(i));
      if (answer != null) {
        return answer;
      }
    }
    return null;
  }

  @Override
  public void onInterrupt() {
  }
}
