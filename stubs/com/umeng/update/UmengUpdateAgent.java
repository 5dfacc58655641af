// Stand-in for the app-update SDK's UmengUpdateAgent: neither that SDK nor its update server can be
// had here. It keeps the only-Wi-Fi setting; update() logs that no update server is reachable.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

  private static boolean sUpdateOnlyWifi = true;

  /**
   * Sends no request, so unlike the SDK's check it never offers an update.
   */
  public static void update(Context context) {
    Log.i("UmengUpdateAgent", "No update server is reachable here; " + context.getPackageName()
        + " is not checked for updates (only over Wi-Fi: " + sUpdateOnlyWifi + ")");
  }

  public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
    sUpdateOnlyWifi = updateOnlyWifi;
  }
}
