package hu.gov.norrarel.mgw.app.eesztmobiltoken;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hu.gov.norrarel.mgw.app.eesztmobiltoken";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "teszt2";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.4";
  public static final String BASE_ENV = "teszt2";
}
