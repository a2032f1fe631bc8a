package com.fenvitec.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean ADMOB_TEST_IDS = true;
    public static final String ADMOB_BANNER_UNIT = "ca-app-pub-3940256099942544/9214589741";
    public static final String TAYF_INVITE_LINK_BASE = "https://invites.example/#join/";
    public static final String APPLICATION_ID = "com.fenvitec.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "8.4.1-native-dev";
    public static final int VERSION_CODE = 22;
}
