package com.velrotor.reader.mvvm.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.velrotor.reader.mvvm.core";
  @Deprecated
  public static final String APPLICATION_ID = "com.velrotor.reader.mvvm.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "2.21.03";
  public static final String BRANCH = "2.21.04";
}
