package kr.torlatix.callback;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "kr.torlatix.callrec";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String REWARDED_UNIT = "ca-app-pub-3940256099942544/5224354917";
}
