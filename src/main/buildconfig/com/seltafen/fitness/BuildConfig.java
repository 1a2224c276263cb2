package com.seltafen.fitness;

/** The app's build settings (what Android's build would generate). Facebook is unconfigured, as in ui/BaseApp.kt. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.seltafen.fitness";
    public static final int VERSION_CODE = 20506;
    public static final String VERSION_NAME = "2.5.06";
    public static final String facebook_app_id = "";
    public static final String facebook_client_token = "";
}
