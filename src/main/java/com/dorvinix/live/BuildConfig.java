package com.dorvinix.live;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorvinix.live";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "0.22.0";
    public static final String DEFAULT_SERVICE_ENDPOINT = "https://endpoint.example";
}
