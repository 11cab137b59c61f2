package com.dsi.agsone;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dsi.agsone";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 651;
  public static final String VERSION_NAME = "6.5.1";
}
