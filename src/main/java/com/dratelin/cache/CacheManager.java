package com.dratelin.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratelin.MNManager;
import com.dratelin.constants.AppSettingConstants;
import com.dratelin.constants.PropertiesConstants;
import com.dratelin.model.Config;
import com.dratelin.model.beacon.BeaconTracker;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.CustomVars;
import com.dratelin.model.commonpayload.Demographics;
import com.dratelin.model.commonpayload.DeviceLocation;
import com.dratelin.utils.CommonPayloadUtils;
import com.dratelin.utils.DateUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This simple class is used to cache objects that we need across application restarts. It uses 
 * shared preferences under the covers.
 */
public class CacheManager {
    
    private static final String TAG = CacheManager.class.getSimpleName();
    
    /**
     The CacheManager will cache all of the data to the same cache file, just under different
     keys.
     */
    private static final String CACHE_NAME = "com.dratelin.cache";
    
    /**
     These are all of the different keys that we store our stuff under in the com.dratelin.cache
     cache file.  Do not edit.
     **/
    private static final String CACHE_KEY_COMMON_PAYLOAD = "com.dratelin.commonPayload";
    private static final String CACHE_KEY_CUSTOM_VARS = "com.dratelin.customvars";
    private static final String CACHE_KEY_DEMOGRAPHICS = "com.dratelin.demographics";
    private static final String CACHE_KEY_TAGS = "com.dratelin.tags";
    private static final String CACHE_KEY_URI = "com.dratelin.uri";
    private static final String CACHE_KEY_CONFIG = "com.dratelin.config";
    private static final String CACHE_KEY_CREDENTIALS = "com.dratelin.creds";
    private static final String CACHE_KEY_IDFA = "com.dratelin.idfa";
    private static final String CACHE_KEY_NOTIFICATION_SMALL_ICON_NAME = "com.dratelin.notificationSmallIconName";
    private static final String CACHE_KEY_NOTIFICATION_LARGE_ICON_NAME = "com.dratelin.notificationLargeIconName";
    private static final String CACHE_KEY_PREVIOUS_CAMPAIGNS= "com.dratelin.previousCampaigns";
    private static final String CACHE_KEY_IS_SDK_ENABLED = "com.dratelin.isSdkEnabled";
    private static final String CACHE_KEY_ROLE = "com.dratelin.role";
    private static final String CACHE_KEY_CONFIG_RELOAD_TIME = "com.dratelin.configReloadTime";
    private static final String CACHE_KEY_BEACON_LIST = "com.dratelin.beaconList";
    private static final String CACHE_KEY_DEBUG = "com.dratelin.debug";
    private static final String CACHE_KEY_GEOFENCE_ID = "com.dratelin.geofenceIDs";
    private static final String CACHE_KEY_BCEN_CONFIG_INTERVAL = "com.dratelin.bcenCfgInterval";
    private static final String CACHE_KEY_BCEN_CONFIG_INTERVAL_ENABLED = "com.dratelin.bcenCfgIntervalEnabled";
    private static final String CACHE_KEY_MASTER_GEOFENCE_RADIUS = "com.mobiquity.masterGeofenceRadius";
    private static final String CACHE_KEY_SUPER_SECRET_DEBUG = "com.dratelin.ssDebug";
    private static final String CACHE_KEY_SENTRY_LOGGING = "com.dratelin.sentryLogging";
    private static final String CACHE_KEY_LAST_LOCATION = "com.dratelin.LastLocation";
    private static final String CACHE_KEY_LAST_LOCATION_UPDATE_TIME = "com.dratelin.LastLocationUpdateTime";
    private static final String CACHE_KEY_IS_BT_DISABLED = "com.dratelin.BluetoothScanningDisabled";

    private static final int DEFAULT_BCEN_CONFIG_INTERVAL = 1000 * 60 * 60 * 2;
    private static final long MIN_TIME_BETWEEN_LOCATION_UPDATES = 1000 * 60 * 3;

    /**
     * Returns the shared preferences backing the cache.
     * @param context  The Context.
     * @return  SharedPreferences.
     */
    private static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     Returns the common payload. If the CommonPayload is stored in the cache, it is read from there
     and refilled with the current values; if it is missing, it is generated and cached.
     If the cached copy cannot be read, null is returned.
     @param context Android context
     @return common payload instance
     */
    public static CommonPayload getCommonPayload(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        String commonPayloadJSON = prefs.getString(CACHE_KEY_COMMON_PAYLOAD, null);
        final Gson gson = new Gson();
        final CommonPayload payload;

        if (TextUtils.isEmpty(commonPayloadJSON)) {
            payload = CommonPayloadUtils.generateCommonPayload(context);
            commonPayloadJSON = gson.toJson(payload);
            prefs.edit().putString(CACHE_KEY_COMMON_PAYLOAD, commonPayloadJSON).apply();
        } else {
            try {
                payload = gson.fromJson(commonPayloadJSON, CommonPayload.class);
            } catch (Exception e) {
                return null;
            }
        }

        final CommonPayload.Sdk sdkInfo = new CommonPayload.Sdk();
        final CommonPayload.Module module = new CommonPayload.Module();

        module.setVersion(MNManager.SDK_VERSION);
        module.setName(MNManager.SDK_NAME);

        sdkInfo.addModule(module);

        payload.setSdk(sdkInfo);

        payload.setCustomVars(getCustomVars(context));

        payload.getAudience().setTags(getTags(context));

        payload.getAudience().setDemography(getDemographics(context));

        payload.setTimestamp(DateUtils.getCurrentTimestampISODateGMTMillisResolution());

        final CommonPayload finalPayload = CommonPayloadUtils.addDeviceContextToPayload(
                context, payload);
        finalPayload.setRole(getRole(context));
        finalPayload.setIdFA(getidFA(context));
        return CommonPayloadUtils.addCurrentWifiNetworkToPayload(context, finalPayload);
    }

    /**
     * Method to clear the CommonPayload cache.
     * @param context Android context
     */
    public static void invalidateCommonPayload(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        prefs.edit().remove(CACHE_KEY_COMMON_PAYLOAD).apply();
    }

    /**
     Gets the cached list of custom vars. If nothing is cached or the cached JSON cannot be read,
     null is returned.
     @param context The Android context
     @return list of custom vars or null
     */
    public static List<CustomVars> getCustomVars(final Context context) {
        final String jsonCustomVars = getPrefs(context).getString(CACHE_KEY_CUSTOM_VARS, null);
        if (jsonCustomVars != null) {
            final Gson gson = new Gson();
            try {
                return gson.fromJson(jsonCustomVars, new TypeToken<List<CustomVars>>(){}.getType());
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     Sets the custom vars you want cached.
     @param context The Android context
     @param customVars list of custom vars
     */
    public static void setCustomVars(final Context context, final List<CustomVars> customVars) {
        final Gson gson = new Gson();
        final String jsonCustomVars = gson.toJson(customVars);
        getPrefs(context).edit().putString(CACHE_KEY_CUSTOM_VARS, jsonCustomVars).apply();
    }

    /**
     * Method to remove all cached {@link CustomVars} from cache.
     * @param context Android context
     */
    public static void removeAllCustomVars(final Context context) {
        getPrefs(context).edit().remove(CACHE_KEY_CUSTOM_VARS).apply();
    }

    /**
     * Method to retrieve the cached {@link Demographics} data structure.
     * @param context Android context
     * @return If cached, a {@link Demographics} is returned.  Otherwise, null is returned.
     * In the case of an error deserializing, null
     * is returned.
     */
    public static Demographics getDemographics(final Context context) {
        final String jsonDemographics = getPrefs(context).getString(CACHE_KEY_DEMOGRAPHICS, null);
        if (jsonDemographics != null) {
            final Gson gson = new Gson();
            try {
                return gson.fromJson(jsonDemographics, Demographics.class);
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Method to cache the {@link Demographics} data structure.
     * @param context Android context
     * @param demographics Demographics
     */
    public static void setDemographics(final Context context, final Demographics demographics) {
        if (demographics == null) {
           removeDemographics(context);
        } else {
            final Gson gson = new Gson();
            final String jsonDemographics = gson.toJson(demographics);
            getPrefs(context).edit().putString(CACHE_KEY_DEMOGRAPHICS, jsonDemographics).apply();
        }
    }

    /**
     * Method to remove demographics from cache.
     * @param context Android context
     */
    public static void removeDemographics(final Context context) {
        getPrefs(context).edit().remove(CACHE_KEY_DEMOGRAPHICS).apply();
    }

    /**
     Returns a string list of tags you have cached previously. If there was
     a caching issue, this returns null.
     @param context Android context
     @return string list of tags or null if an error occurred
     */
    public static List<String> getTags(final Context context) {
        final Gson gson = new Gson();
        final String tagsJson = getPrefs(context).getString(CACHE_KEY_TAGS, null);
        if (!TextUtils.isEmpty(tagsJson)) {
            try {
                return gson.fromJson(tagsJson, new TypeToken<List<String>>(){}.getType());
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     Caches the tags passed in as {@code tags}.  If tags is null, removes any cached value for
     tags.
     @param context Android context
     @param tags List of tags to cache, if null, remove cached copy
     */
    public static void cacheTags(final Context context, final List<String> tags) {
        if (tags == null) {
            removeTags(context);
        } else {
            final Gson gson = new Gson();
            final String tagsJSON = gson.toJson(tags, new TypeToken<List<String>>() { } .getType());
            getPrefs(context).edit().putString(CACHE_KEY_TAGS, tagsJSON).apply();
        }
    }

    /**
     Removes all of the cached tags.
     @param context Android context
     */
    public static void removeTags(final Context context) {
        getPrefs(context).edit().remove(CACHE_KEY_TAGS).apply();
    }

    /**
     Retrieves the cached API URL.
     @param context Android context
     @return cached URL or null
     */
    public static String getURI(final Context context) {
        return getPrefs(context).getString(CACHE_KEY_URI, null);
    }

    /**
     Caches the API URL.
     @param context Android context
     @param uri URL to cache
     */
    public static void cacheURI(final Context context, final String uri) {
        getPrefs(context).edit().putString(CACHE_KEY_URI, uri).apply();
    }


    /**
     Retrieves the cached config.
     @param context Android context
     @return Cached config, or null if not cached or unreadable
     */
    public static Config getConfig(final Context context) {
        final String configJSON  = getPrefs(context).getString(CACHE_KEY_CONFIG, null);

        if (configJSON != null) {
            final Gson gson = new Gson();

            try {
                return gson.fromJson(configJSON, Config.class);
            } catch (Exception jsonException) {
                // Unreadable JSON falls through to null.
            }
        }

        return null;
    }

    /**
     Caches the config for the SDK.
     @param context Android context
     @param config config to cache
     */
    public static void cacheConfig(final Context context, final Config config) {
        final SharedPreferences prefs = getPrefs(context);
        final Gson gson = new Gson();
        final String configJSON = gson.toJson(config);
        prefs.edit().putString(CACHE_KEY_CONFIG, configJSON).apply();
    }

    /**
     Caches the AUTH string.
     @param context Android Context
     @param authString AUTH string to cache
     */
    public static void cacheAuthString(final Context context, final String authString) {
        final SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(CACHE_KEY_CREDENTIALS, authString).apply();
    }

    /**
     Retrieves the cached AUTH string.
     @param context Android context
     @return AUTH string
     */
    public static String getAuthString(final Context context) {
        return getPrefs(context).getString(CACHE_KEY_CREDENTIALS, null);
    }

    /**
     * Method to cache the IdFA.
     * @param context Android context
     * @param idFA IdFA
     */
    public static void cacheidFA(final Context context, final CommonPayload.IdFA idFA) {
        final SharedPreferences prefs = getPrefs(context);
        final Gson gson = new Gson();
        final String idFaJSON = gson.toJson(idFA);
        prefs.edit().putString(CACHE_KEY_IDFA, idFaJSON).apply();
    }

    /**
     * Method to get the cached IdFA.
     * @param context Android context
     * @return Cached IdFA
     */
    public static CommonPayload.IdFA getidFA(final Context context) {
        final String idFaJSON = getPrefs(context).getString(CACHE_KEY_IDFA, null);
        if (!TextUtils.isEmpty(idFaJSON)) {
            final Gson gson = new Gson();
            try {
                return gson.fromJson(idFaJSON, CommonPayload.IdFA.class);
            } catch (Exception e) { }
        }

        return null;
    }

    /**
     * Method to get the cached name of the notification small icon.
     * @param context Android context
     * @return If cached, the small icon file name for the notifications. Otherwise, null.
     */
    public static String getNotificationsSmallIconName(final Context context) {
        return getPrefs(context).getString(CACHE_KEY_NOTIFICATION_SMALL_ICON_NAME, null);
    }

    /**
     * Method to cache the name of the notification small icon.
     * @param context Android context
     * @param iconName Icon name
     */
    public static void cacheNotificationSmallIconName(final Context context, final String iconName) {
        getPrefs(context).edit().putString(CACHE_KEY_NOTIFICATION_SMALL_ICON_NAME, iconName).apply();
    }

    /**
     * Method to get the cached name of the notification large icon.
     * @param context Android context
     * @return Large icon name, or null if not cached.
     */
    public static String getNotificationsLargeIconName(final Context context) {
        return getPrefs(context).getString(CACHE_KEY_NOTIFICATION_LARGE_ICON_NAME, null);
    }

    /**
     * Method to cache the name of the notification large icon.
     * @param context Android context
     * @param iconName Icon name
     */
    public static void cacheNotificationLargeIconName(final Context context, final String iconName) {
        getPrefs(context).edit().putString(CACHE_KEY_NOTIFICATION_LARGE_ICON_NAME, iconName).apply();
    }

    /**
     * Method to cache the map of previous campaigns.
     * @param context Android context
     * @param previousCampaigns Map of previous campaigns - can handle null
     */
    public static void cachePreviousCampaigns(final Context context, final Map<String, String> previousCampaigns) {
        final Gson gson = new Gson();
        final String stringPreviousCampaings = gson.toJson(previousCampaigns, new TypeToken<Map<String, String>>(){}.getType());
        getPrefs(context).edit().putString(CACHE_KEY_PREVIOUS_CAMPAIGNS, stringPreviousCampaings).apply();
    }

    /**
     * Method to get previous campaigns.
     * @param context Android context
     * @return Returns a map of previous campaigns.  If not cached or on error during deserialization, an empty map is returned.
     */
    public static Map<String, String> getPreviousCampaings(final Context context) {
        final String stringPreviousCampaigns = getPrefs(context).getString(CACHE_KEY_PREVIOUS_CAMPAIGNS, null);
        if (stringPreviousCampaigns != null) {
            final Gson gson = new Gson();
            try {
                final Map<String, String> previousCampaigns = gson.fromJson(stringPreviousCampaigns, new TypeToken<Map<String, String>>(){}.getType());
                return previousCampaigns != null ? previousCampaigns : new HashMap<String, String>();
            } catch (Exception e) {
                return new HashMap<>();
            }
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Method to determine if the SDK is enabled.
     * @param context Android context
     * @return true if SDK is enabled for use, false otherwise
     */
    public static boolean isSDKEnabled(final Context context) {
        return getPrefs(context).getBoolean(CACHE_KEY_IS_SDK_ENABLED, true);
    }

    /**
     * Method to cache whether or not the SDK is enabled.
     * @param context Android context
     * @param isSdkEnabled SDK enabled
     */
    public static void cacheIsSdkEnabled(final Context context, final boolean isSdkEnabled) {
        getPrefs(context).edit().putBoolean(CACHE_KEY_IS_SDK_ENABLED, isSdkEnabled).apply();
    }

    /**
     * Method to cache the role of the current SDK being used.
     * @param context Android context
     * @param role Role of the current SDK
     */
    public static void cacheRole(final Context context, final String role) {
        getPrefs(context).edit().putString(CACHE_KEY_ROLE, role).apply();
    }

    /**
     * Method to get the role of the SDK.
     * @param context Android context
     * @return Role of the SDK, "final" if not cached.
     */
    public static String getRole(final Context context) {
        return getPrefs(context).getString(CACHE_KEY_ROLE, PropertiesConstants.ROLE_FINAL);
    }

    /**
     * Method to get the last time the SDK configuration was reloaded.
     * @param context Android context
     * @return Last time the SDK configuration was reloaded, 0 if never.
     */
    public static long getLastConfigReloadTime(final Context context) {
        return getPrefs(context).getLong(CACHE_KEY_CONFIG_RELOAD_TIME, 0);
    }

    /**
     * Method to cache the time the SDK configuration was reloaded.
     * @param context Android context
     * @param reloadTime Time SDK configuration was reloaded
     */
    public static void cacheLastConfigReloadTime(final Context context, final long reloadTime) {
        getPrefs(context).edit().putLong(CACHE_KEY_CONFIG_RELOAD_TIME, reloadTime).apply();
    }

    /**
     * Method to cache the map of beacon status trackers.
     * @param context Android context
     * @param trackedBeacons Map of tracked beacons
     */
    public static void cacheBeaconList(final Context context, final Map<String, BeaconTracker> trackedBeacons) {
        final Gson gson = new Gson();
        final String beaconString = gson.toJson(trackedBeacons, new TypeToken<Map<String, BeaconTracker>>(){}.getType());
        getPrefs(context).edit().putString(CACHE_KEY_BEACON_LIST, beaconString).apply();
    }

    /**
     * Method to get the cached map of beacon status trackers.
     * @param context Android context
     * @return map of tracked beacons, empty if not cached or unreadable
     */
    public static Map<String, BeaconTracker> getBeaconList(final Context context) {
        final Gson gson = new Gson();
        Map<String, BeaconTracker> beacons;

        final String beaconString = getPrefs(context).getString(CACHE_KEY_BEACON_LIST, null);
        if (beaconString != null) {
            try {
                beacons = gson.fromJson(beaconString, new TypeToken<Map<String, BeaconTracker>>(){}.getType());
            } catch (Exception e) {
                return new HashMap<>();
            }
        } else {
            beacons = new HashMap<>();
        }

        return beacons;
    }

    /**
     * Method to determine if debug mode is enabled.
     * @param context Android context
     * @return true if debug, false otherwise
     */
    public static boolean isDebugEnabled(Context context) {
        return getPrefs(context).getBoolean(CACHE_KEY_DEBUG, false);
    }

    /**
     * Caches the current debug mode setting.
     * @param context Android context
     * @param isDebugEnabled true if debug mode enabled, false otherwise
     */
    public static void cacheDebugState(final Context context, final boolean isDebugEnabled) {
        getPrefs(context).edit().putBoolean(CACHE_KEY_DEBUG, isDebugEnabled).apply();
    }

    /**
     * Method to cache the set of geofence ID's.
     * @param context Android context
     * @param geofenceIds Geofence ID's to cache
     */
    public static void cacheListOfGeofenceId(final Context context, final Set<String> geofenceIds) {
        getPrefs(context).edit().putStringSet(CACHE_KEY_GEOFENCE_ID, geofenceIds).apply();
    }

    /**
     * Method to get a copy of the cached set of geofence ID's.
     * @param context Android context
     * @return Cached geofence ID's, or null if none are cached
     */
    public static Set<String> getListOfGeofenceId(final Context context) {
        final  Set<String> currentSet = getPrefs(context).getStringSet(CACHE_KEY_GEOFENCE_ID, null);
        if (currentSet != null) {
            return new HashSet<>(currentSet);
        } else {
            return null;
        }
    }

    /**
     * Method to cache the config update interval in milliseconds.
     * @param context Android context
     * @param interval Interval in milliseconds
     */
    public static void cacheBCENConfigInterval(Context context, long interval) {
        getPrefs(context).edit().putLong(CACHE_KEY_BCEN_CONFIG_INTERVAL, interval).apply();
    }

    /**
     * Method to get the config update interval.
     * @param context Android context
     * @return Config update interval in milliseconds, two hours if not cached.
     */
    public static long getBCENConfigInterval(Context context) {
        return getPrefs(context).getLong(CACHE_KEY_BCEN_CONFIG_INTERVAL, DEFAULT_BCEN_CONFIG_INTERVAL);
    }

    /**
     * Method to determine if the BCEN configuration interval is enabled.
     * @param context Android context
     * @return true if enabled, false otherwise
     */
    public static boolean isBCENConfigIntervalEnabled(Context context) {
        return getPrefs(context).getBoolean(CACHE_KEY_BCEN_CONFIG_INTERVAL_ENABLED, true);
    }

    /**
     * Method to set whether the BCEN config interval is enabled.
     *
     * @param context Android context
     * @param enabled Enabled state
     */
    public static void setBCENConfigIntervalEnabled(Context context, final boolean enabled) {
        getPrefs(context).edit().putBoolean(CACHE_KEY_BCEN_CONFIG_INTERVAL_ENABLED, enabled).apply();
    }

    /**
     * Method to determine if Super Secret Debug mode is enabled.
     * @param context Android context
     * @return True if super secret debug mode enabled, false otherwise
     */
    public static boolean isSuperSecretDebugEnabled(Context context) {
        return getPrefs(context).getBoolean(CACHE_KEY_SUPER_SECRET_DEBUG, false);
    }

    /**
     * Method to enable or disable Super Secret Debug mode.
     * @param context Android context
     * @param enabled Super secret enabled state
     */
    public static void cacheSuperSecretDebug(Context context, final boolean enabled) {
        getPrefs(context).edit().putBoolean(CACHE_KEY_SUPER_SECRET_DEBUG, enabled).apply();
    }

    /**
     * Method the cache the global geofence radius.
     * @param context Android context
     * @param radius Geofence radius
     */
    public static void cacheGeofenceRadius(Context context, final int radius) {
        getPrefs(context).edit().putInt(CACHE_KEY_MASTER_GEOFENCE_RADIUS, radius).apply();
    }

    /**
     * Method to get the geofence radius.
     * @param context Android context
     * @return Geofence radius from cache, 1500 if not cached
     */
    public static int getGeofenceRadius(Context context) {
        return getPrefs(context).getInt(CACHE_KEY_MASTER_GEOFENCE_RADIUS, AppSettingConstants.DEFAULT_MASTER_GEOFENCE_RADIUS);
    }

    /**
     * Method to cache whether to send log messages to Sentry
     * @param context Android context
     * @param isLoggingEnabled true if enabled, false otherwise
     */
     public static void cacheIsSentryLoggingEnabled(Context context, boolean isLoggingEnabled) {
        getPrefs(context).edit().putBoolean(CACHE_KEY_SENTRY_LOGGING, isLoggingEnabled).apply();
    }

    /**
     * Method to determine if Sentry logging is enabled.
     * @param context Android context
     * @return true if enabled, false otherwise
     */
    public static boolean isSentryLoggingEnabled(Context context) {
        return getPrefs(context).getBoolean(CACHE_KEY_SENTRY_LOGGING, true);
    }

    /**
     * Method to cache the last location together with the current time.
     * @param context Android context
     * @param location DeviceLocation to cache
     */
    public static void cacheLastLocation(Context context, final DeviceLocation location) {
        final Gson gson = new Gson();
        getPrefs(context).edit().putString(CACHE_KEY_LAST_LOCATION, gson.toJson(location)).apply();
        getPrefs(context).edit().putLong(CACHE_KEY_LAST_LOCATION_UPDATE_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * Method to get the last device location.
     * @param context Android context
     * @return DeviceLocation if cached, otherwise null.
     */
    public static DeviceLocation getLastLocation(Context context) {
        final Gson gson = new Gson();
        final String deviceLocationJson = getPrefs(context).getString(CACHE_KEY_LAST_LOCATION, null);
        if (!TextUtils.isEmpty(deviceLocationJson)) {
            return gson.fromJson(deviceLocationJson, DeviceLocation.class);
        } else {
            return null;
        }
    }

    /**
     * Method to determine if a location update should occur.  An update is due when more than three
     * minutes have passed since the last cached location update.
     *
     * @param context Android context
     * @return true if location should update, false otherwise
     */
    public static boolean shouldUpdateLocation(Context context) {
        final long lastUpdateTime = getPrefs(context).getLong(CACHE_KEY_LAST_LOCATION_UPDATE_TIME, 0);

        return (System.currentTimeMillis() - lastUpdateTime > MIN_TIME_BETWEEN_LOCATION_UPDATES);
    }

    /**
    *  Mark whether bluetooth beacon scanning is disabled on this device.
    * @param context Android context
    * @param isBTDisabled true if bluetooth scanning disabled, false otherwise
    */
    public static void cacheBTScanningDisabled(Context context, boolean isBTDisabled) {
        getPrefs(context).edit().putBoolean(CACHE_KEY_IS_BT_DISABLED, isBTDisabled).apply();
    }

    /**
     * Method to determine if bluetooth scanning is disabled.
     * @param context Android context
     * @return true if disabled, false otherwise
     */
    public static boolean isBTScanningDisabled(final Context context) {
        return getPrefs(context).getBoolean(CACHE_KEY_IS_BT_DISABLED, false);
    }


}
