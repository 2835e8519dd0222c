package com.jalronex.webrtc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jalronex.webrtc";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "mcu";
  public static final int VERSION_CODE = 400;
  public static final String VERSION_NAME = "v2_lib_v4.0.0.010220191";
}
