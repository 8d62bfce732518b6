package com.velriria.mobileclient;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velriria.mobileclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 751;
  public static final String VERSION_NAME = "2.5.511-normal-R";
  public static final boolean WITHOUT_MEMORY_ENCRYPTION = false;
}
