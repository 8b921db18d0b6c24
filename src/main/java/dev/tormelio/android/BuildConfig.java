package dev.tormelio.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.tormelio.android";
  public static final String BUILD_TYPE = "debug";
  // A setting: the system property tormelio.update.url points runs and tests at another server.
  public static final String TORMELIO_UPDATE_BASE_URL = System.getProperty("tormelio.update.url", "https://updates.example");
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.0-m7";
}
