package com.prilefen.parchisi.club;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prilefen.parchisi.club";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 54808;
  public static final String VERSION_NAME = "0.1.51";
}
