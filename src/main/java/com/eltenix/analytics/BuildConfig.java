package com.eltenix.analytics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.eltenix.analytics";
  public static final java.lang.String BUILD_TYPE = "release";
  public static final java.lang.String FLAVOR = "productionAndroid";
  public static final java.lang.String FLAVOR_default = "production";
  public static final java.lang.String FLAVOR_platform = "android";
  public static final java.lang.String ENGINE = "Native";
  public static final java.lang.String VERSION_NAME = "2.3.4";
}
