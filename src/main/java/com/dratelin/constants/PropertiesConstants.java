/*
 * Holds the key names read from the SDK properties and the values they may take, and maps an
 * environment name to the base URI of the matching mobile API host. A value read under
 * PROPERTIES_ENVIRONMENT is what getEnvironmentURI expects as input.
 */
package com.dratelin.constants;

/**
 * Key names and environments used in the SDK properties
 */
public class PropertiesConstants {

    private static final String TAG = PropertiesConstants.class.getSimpleName();

    public static final String PROPERTIES_DEBUG = "debug";
    public static final String ROLE_TESTING = "test";
    public static final String ROLE_DEV = "dev";
    public static final String ROLE_FINAL = "final";
    public static final String PROPERTIES_SMALL_ICON_NAME = "small-notification-icon";
    public static final String PROPERTIES_LARGE_ICON_NAME = "large-notification-icon";
    public static final String PROPERTIES_ROLE = "role";
    public static final String PROPERTIES_DISABLE_BT = "disableBT";
    public static final String ENVIRONEMT_DEV = "dev";
    public static final String PROPERTIES_ENVIRONMENT = "environment";
    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_QA = "qa";
    public static final String PROPERTIES_APP_KEY = "appkey";
    public static final String PROPERTIES_APP_SECRET = "secret";

    private static final String PRODUCTION = "https://mobileapi.vendor.example";
    private static final String SANDBOX = "https://sandbox2.mobileapi.vendor.example";
    private static final String QA = "https://qa.mobileapi.vendor.example";
    private static final String DEV = "https://dev2.mobileapi.vendor.example";

    /**
     * Matching is case-insensitive, so "QA" and "qa" both give the QA host. equalsIgnoreCase
     * returns false for null, so a null or unrecognised name falls through every check to the
     * production host.
     */
    public static String getEnvironmentURI(String environment) {
        if (ENVIRONMENT_PRODUCTION.equalsIgnoreCase(environment)) {
            return PRODUCTION;
        }

        if (ENVIRONMENT_SANDBOX.equalsIgnoreCase(environment)) {
            return SANDBOX;
        }

        if (ENVIRONMENT_QA.equalsIgnoreCase(environment)) {
            return QA;
        }

        // ENVIRONEMT_DEV and ROLE_DEV share the value "dev", but only ENVIRONEMT_DEV is tested
        // here.
        if (ENVIRONEMT_DEV.equalsIgnoreCase(environment)) {
            return DEV;
        }

        return PRODUCTION;
    }

}
