package br.com.belvenix.velotrack.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.sintesis.carguard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carguard";
  public static final int VERSION_CODE = 82;
  public static final String VERSION_NAME = "7.3.3";
}
