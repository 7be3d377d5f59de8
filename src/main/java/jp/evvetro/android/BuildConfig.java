package jp.evvetro.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.evvetro.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 12600;
  public static final String VERSION_NAME = "1.26.00";
  public static final String PP_API_FLAG = "PRO";
  public static final String SDK_VERSION_NAME = "1.26.00";
  public static final String SDK_VERSION_CODE = "12600";
  public static final boolean IS_LOGCAT_LOGGING = false;
}
