package com.weldero.mobile.android.packager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldero.mobile.activeorders";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "activeorders";
  public static final int VERSION_CODE = 251;
  public static final String VERSION_NAME = "21.1.0";
}
