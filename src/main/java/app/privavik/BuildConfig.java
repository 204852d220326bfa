package app.privavik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.privavik";
    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "1.3.4";
    public static final int VERSION_CODE = 8;

    public static final String API_BASE = "https://store-api.example/";
    public static final String CONFIG_URL = "https://store-api.example/v1/config";
}
