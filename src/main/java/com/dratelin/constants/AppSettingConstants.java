package com.dratelin.constants;

/**
 * All application setting configuration keys
 */
public class AppSettingConstants {

    //Geofence radius in meters
    public static final String GEOFENCE_RADIUS = "maxGeoRadius";
    public static final String BCEN_CONFIG_INTERVAL = "bcenCfgInterval";

    public static final String ANDROID_SENTRY_LOGGING = "androidSentryLogging";

    /**
     * An int in meters, unlike the string keys above; 1500 m is 1.5 km.
     */
    public static final int DEFAULT_MASTER_GEOFENCE_RADIUS = 1500; // 1500m => 1.5KM



}
