package com.dalnevan.trackattack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalnevan.trackattack";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 2120;
  public static final String VERSION_NAME = "1.3.25";
  // Fields from build type: release
  public static final String AD_MOB_BANNER_ID = "YOUR_AD_MOB_BANNER_ID";
  public static final String FLURRY_ID = "YOUR_FLURRY_ID";
  public static final boolean USE_PHONE_TIME_WITH_GPS = Boolean.parseBoolean("true");
  public static final AppBuildType APP_BUILD_TYPE = AppBuildType.PRODUCTION;
  public static final AppUpgradeLevel INITIAL_APP_TYPE = AppUpgradeLevel.TRIAL;
}
