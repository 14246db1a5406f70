package com.brilator.mdt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.brilator.mdt";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 268;
    public static final String VERSION_NAME = "1.9.28";
}
