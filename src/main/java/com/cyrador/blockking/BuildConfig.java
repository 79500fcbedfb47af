package com.cyrador.blockking;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyrador.blockking";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.1171";
    public static final int VERSION_CODE = 1171;
}
