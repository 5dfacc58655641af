package me.renlelio.wehelper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
