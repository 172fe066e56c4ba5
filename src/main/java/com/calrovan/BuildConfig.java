package com.calrovan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrovan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11219;
  public static final String VERSION_NAME = "0.9.996.11219";
}
