package com.rennevan.xfvpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rennevan.xfvpn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4";
  // Fields from build type: release
  public static final String WEB_SERVER_DOMAIN = "";
}
