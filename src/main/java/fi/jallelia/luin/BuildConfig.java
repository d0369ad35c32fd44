package fi.jallelia.luin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.jallelia.luin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
  public static final String OSOITE = "https://luin-sivu.example/";
}
