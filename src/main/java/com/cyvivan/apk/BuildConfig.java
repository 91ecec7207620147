package com.cyvivan.apk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvivan.apk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "8.2";
}
