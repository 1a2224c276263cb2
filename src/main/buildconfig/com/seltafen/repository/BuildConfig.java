package com.seltafen.repository;

/**
 * Build settings of the repository package. The servers' base URLs are settings: system properties
 * (fitness.backend.url, ...) that runs and tests point at the backend stand-in on this machine.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final int BuildVersionCode = 20506;
    public static final String BASE_URL = System.getProperty("fitness.backend.url", "http://127.0.0.1:8089/");
    public static final String VIMEO_URL = System.getProperty("fitness.vimeo.url", BASE_URL + "vimeo/");
    public static final String HUBSPOT_URL = System.getProperty("fitness.hubspot.url", BASE_URL + "hubspot/");
    public static final String FITBIT_URL = System.getProperty("fitness.fitbit.url", BASE_URL + "fitbit/");
    public static final String FITBIT_CLIENT_ID = System.getProperty("fitness.fitbit.clientId", "");
    public static final String FDC_URL = System.getProperty("fitness.fdc.url", BASE_URL + "fdc/");
}
