package dev.veldania;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.veldania";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.6.2-preview";
}
