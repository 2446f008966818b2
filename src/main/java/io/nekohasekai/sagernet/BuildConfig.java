package io.nekohasekai.sagernet;

/** @noinspection all*/
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "moe.nb4a";
    public static final String FLAVOR = "oss";
    public static final int VERSION_CODE = 420;
    public static final String VERSION_NAME = "2.1.5";
    public static final String PRE_VERSION_NAME = "";
}
