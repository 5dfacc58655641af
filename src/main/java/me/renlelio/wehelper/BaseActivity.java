package me.renlelio.wehelper;

import android.app.Activity;

/** The app's base activity; its screens need nothing beyond what Activity gives them. */
public class BaseActivity extends Activity {
}
