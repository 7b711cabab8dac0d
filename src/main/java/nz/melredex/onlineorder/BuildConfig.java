package nz.melredex.onlineorder;

/**
 * Generated class. Do not edit.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nz.melredex.posandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pos";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.0.32";
  public static final String APP_KEY = "melredex-android";
  public static final boolean POS = true;
  public static final String VERSION_TAG = "-android";
}
