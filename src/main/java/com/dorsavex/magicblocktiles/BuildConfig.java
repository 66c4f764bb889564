package com.dorsavex.magicblocktiles;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorsavex.magicblocktiles";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.28.2";
    public static final int VERSION_CODE = 2025012344;
}
