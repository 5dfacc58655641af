/*
 * Application subclass that only passes creation through to the framework.
 */
package me.renlelio.wehelper;

import android.app.Application;

public class BaseApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
  }
}
