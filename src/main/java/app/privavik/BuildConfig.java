package app.privavik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.privavik";
    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "1.3.4";
    public static final int VERSION_CODE = 8;

    // A run may point these at other servers (e.g. the stubs on this machine) with -Dprivavik.api_base=
    // and -Dprivavik.config_url=; the values below are the defaults.
    public static final String API_BASE = System.getProperty("privavik.api_base", "https://store-api.example/");
    public static final String CONFIG_URL = System.getProperty("privavik.config_url", "https://store-api.example/v1/config");
}
