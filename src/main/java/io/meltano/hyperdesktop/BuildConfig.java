package io.meltano.hyperdesktop;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.12.14";
    public static final int VERSION_CODE = 244;
    public static final String APPLICATION_ID = "io.github.example_user.hyperdesktop";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
