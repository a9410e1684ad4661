package com.belvolix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belvolix.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "roon";
    public static final int VERSION_CODE = 205101533;
    public static final String VERSION_NAME = "2.51 (build 1533) production";
}
