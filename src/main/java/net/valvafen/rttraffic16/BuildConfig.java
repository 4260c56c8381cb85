package net.valvafen.rttraffic16;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "net.valvafen.rttraffic16";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "facebook";
  public static final int VERSION_CODE = 283;
  public static final String VERSION_NAME = "2.2.3";
}
