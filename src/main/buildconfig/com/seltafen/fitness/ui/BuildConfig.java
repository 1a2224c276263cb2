package com.seltafen.fitness.ui;

/** Build settings of the ui package (what Android's build would generate). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final int BuildVersionCode = 20506;
}
