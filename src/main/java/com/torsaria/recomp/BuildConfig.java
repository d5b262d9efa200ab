package com.torsaria.recomp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.torsaria.recomp";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "personal";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "0.10.0-m14-graphics-poc";
}
