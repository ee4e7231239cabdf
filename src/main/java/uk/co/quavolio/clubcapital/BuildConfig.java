package uk.co.quavolio.clubcapital;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uk.co.quavolio.clubcapital";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 750048697;
    public static final String VERSION_NAME = "10";
}
