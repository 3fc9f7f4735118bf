package it.selderio.zenai;

public final class BuildConfig {
    public static final String APPLICATION_ID = "it.selderio.zenai";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10030;
    public static final String VERSION_NAME = "1.30";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
