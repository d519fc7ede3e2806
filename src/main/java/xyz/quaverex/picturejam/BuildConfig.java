package xyz.quaverex.picturejam;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "xyz.quaverex.picturejam.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 78;
  public static final String VERSION_NAME = "1.4.4";
  // Fields from build type: release
  public static final boolean DEVELOPER_VERSION = false;
  // Fields from product flavor: free
  public static final boolean FULL_VERSION = false;
}
