package com.talsadex.therapist;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talsadex.alignessentials";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "alignessentials";
  public static final int VERSION_CODE = 328;
  public static final String VERSION_NAME = "3.0.9";
  public static final String CLINIC_TYPE = "orthodontics";
}
