package fi.solnotec.pokeloki;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.solnotec.pokeloki";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1502400;
  public static final String VERSION_NAME = "1.5.02";
}
