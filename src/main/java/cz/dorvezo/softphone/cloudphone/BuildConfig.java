package cz.dorvezo.softphone.cloudphone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.spectrumvoip.es.android";
  public static final String BUILD_TYPE = "bundle";
  public static final String VERSION_NAME = "1.0";
  public static final int VERSION_CODE = 1934948;
}
