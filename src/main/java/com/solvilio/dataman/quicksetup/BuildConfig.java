package com.solvilio.dataman.quicksetup;

/**
 * Build constants, as the Android Gradle plugin would generate them; ACRA reports them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solvilio.dataman.quicksetup";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
