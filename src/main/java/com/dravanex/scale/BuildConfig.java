package com.dravanex.scale;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravanex.scale";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from default config.
  public static final int battery_type = 4;
  public static final String ali_id = "0000";
  public static final boolean needWriteModel = false;
  public static final String internal_model = "0001";
  public static final String weight_scope = "4718";
  public static final String weight_min = "008C";
  public static final String weight_max = "00C8";
}
