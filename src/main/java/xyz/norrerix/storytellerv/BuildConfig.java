package xyz.norrerix.storytellerv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.norrerix.storytellerv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "3.2.1";
  public static final String OFFICIAL_GATEWAY_URL = "https://gateway.example";
}
