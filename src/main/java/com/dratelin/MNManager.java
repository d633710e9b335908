package com.dratelin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dratelin.cache.CacheManager;
import com.dratelin.constants.PropertiesConstants;
import com.dratelin.database.MNWorkQueue;
import com.dratelin.database.WorkRequest;
import com.dratelin.model.beacon.BeaconInfo;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.CustomVars;
import com.dratelin.model.commonpayload.Demographics;
import com.dratelin.model.commonpayload.Event;
import com.dratelin.receivers.ConnectionReceiver;
import com.dratelin.receivers.SubSystemActionsReceiver;
import com.dratelin.services.BeaconMonitoringService;
import com.dratelin.services.EventUploadService;
import com.dratelin.services.GeofenceIntentService;
import com.dratelin.services.NotificationService;
import com.dratelin.services.SetupIntentService;
import com.dratelin.utils.CommonPayloadUtils;
import com.dratelin.utils.L;
import com.dratelin.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * SDK entry point. A lazily created singleton is set up from the properties file on first use, and
 * its state is stored through CacheManager against the application context.
 */
public class MNManager {

    private static           MNManager instance;
    private static final     String    TAG    = MNManager.class.getSimpleName();
    public static final      String    SDK_VERSION  = "1.3.7";
    public static final      String    SDK_NAME     = "MNNM";
    public static final String ACTION_LOCATION_VENUE_POI = "com.dratelin.action.location";
    public static final String ACTION_BLUETOOTH_ENABLE = "com.dratelin.action.bluetoothEnable";
    public static final String ACTION_GOOGLE_PLAY_SERVICE_UPDATE = "com.dratelin.action.googlePlayServiceUpdate";

    public static final String INTENT_EXTRA_CONNECTION_CODE = "com.dratelin.connectionCode";
    public static final String INTENT_EXTRA_BEACON_LOCATION_SIGNAL = "com.dratelin.beaconLocationSignal";
    public static final String INTENT_EXTRA_GEOFENCE = "com.dratelin.geofence";

    private Context applicationContext;

    /**
     * Caches the environment URI and the basic auth string built from the credentials.
     *
     * @param applicationContext application's application context.
     * @param username Your username
     * @param secret Your secret
     * @param environment The environment name
     */
    private MNManager(Context applicationContext, String username, String secret, String environment) {
        L.d(applicationContext, TAG, "Creating new MNManager instance with username: " + username + " against: " + environment);
        this.applicationContext = applicationContext;
        String uri = PropertiesConstants.getEnvironmentURI(environment);

        // The URI is cached before the auth string. If encoding fails, the URI stays cached and no
        // auth string is stored; construction still completes.
        CacheManager.cacheURI(this.applicationContext, uri);

        try {
            String basicAuthString = Utils.getBasicAuthString(username, secret);
            CacheManager.cacheAuthString(this.applicationContext, basicAuthString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     * Use this method to get a singleton instance of the MNManager.
     *
     * @param applicationContext context used to create the instance on the first invocation
     * @return the singleton instance of the MNManager
     */
    public static MNManager getInstance(@NonNull Context applicationContext) {
        // Only the first call reads the properties. Later calls return the same instance and
        // ignore their argument.
        if (instance == null) {
            // The application context is used, so the singleton never holds an activity.
            Properties properties = Utils.readProperties(applicationContext.getApplicationContext());

            // Boolean.parseBoolean gives true only for "true", in any case. Any other value caches
            // false; an absent key caches nothing.
            if (properties.containsKey(PropertiesConstants.PROPERTIES_DEBUG)) {
                try {
                    Boolean isDebug = Boolean.parseBoolean(properties.getProperty(PropertiesConstants.PROPERTIES_DEBUG));
                    CacheManager.cacheDebugState(applicationContext, isDebug);
                } catch (Exception e) {
                    L.d(applicationContext.getApplicationContext(), TAG, "Unable to parse Debug property. Defaulting to false.");
                }
            }

            // Absent appkey, secret or environment keys arrive here as null.
            instance = new MNManager(applicationContext.getApplicationContext(), properties.getProperty(PropertiesConstants.PROPERTIES_APP_KEY),
                    properties.getProperty(PropertiesConstants.PROPERTIES_APP_SECRET), properties.getProperty(PropertiesConstants.PROPERTIES_ENVIRONMENT));

            String smallIconName = properties.getProperty(PropertiesConstants.PROPERTIES_SMALL_ICON_NAME);

            // An absent or empty value leaves no small icon name cached.
            if (!TextUtils.isEmpty(smallIconName)) {
                CacheManager.cacheNotificationSmallIconName(applicationContext.getApplicationContext(), smallIconName);
            } else {
                L.e(applicationContext.getApplicationContext(), TAG, "Found no small icon name in properties file, using default app icon for notifications.");
            }


            String largeIconName = properties.getProperty(PropertiesConstants.PROPERTIES_LARGE_ICON_NAME);

            if (!TextUtils.isEmpty(largeIconName)) {
                CacheManager.cacheNotificationLargeIconName(applicationContext.getApplicationContext(), largeIconName);
            } else {
                L.e(applicationContext.getApplicationContext(), TAG, "Found no large icon name in properties file, only using default app icon for small icon.");
            }

            String role = properties.getProperty(PropertiesConstants.PROPERTIES_ROLE);

            // Only the exact, case-sensitive values final, test and dev are cached. Any other
            // value caches nothing.
            if (PropertiesConstants.ROLE_FINAL.equals(role) || PropertiesConstants.ROLE_TESTING.equals(role) || PropertiesConstants.ROLE_DEV.equals(role)) {
                CacheManager.cacheRole(applicationContext.getApplicationContext(), properties.getProperty(PropertiesConstants.PROPERTIES_ROLE));
            } else {
                L.i(applicationContext.getApplicationContext(), TAG, "Found missing or incorrect role value in properties file.  Using default of 'final'.");
            }

            // If ssDebug is set in the properties file, we will set it here.
            if (properties.containsKey("ssDebug")) {
                try {
                    Boolean isSuperSecretDebug = Boolean.parseBoolean(properties.getProperty("ssDebug"));
                    CacheManager.cacheSuperSecretDebug(applicationContext, isSuperSecretDebug);
                } catch (Exception e) {
                    //no action
                }
            }

            /* If disableBT is set, we will read it and enabled/disable the ability to scan using BT */
            String disableBT = properties.getProperty(PropertiesConstants.PROPERTIES_DISABLE_BT);

            // An absent or empty value caches false, so BT scanning stays allowed. A value such as
            // "yes" also parses as false.
            if (!TextUtils.isEmpty(disableBT)) {
                try {
                    boolean isBTScanningDisabled = Boolean.parseBoolean(disableBT);

                    L.d(applicationContext, TAG, "Found property - BT scanning is disabled? " + isBTScanningDisabled);
                    CacheManager.cacheBTScanningDisabled(applicationContext, isBTScanningDisabled);
                } catch (Exception e) {
                    // No action needed
                }
            } else {
                CacheManager.cacheBTScanningDisabled(applicationContext, false);
            }
        }
        return instance;
    }

    /**
     * This method will stop the Background Monitoring Service.
     */
    public void stopBackgroundMonitoringService() {
        // Stops only BeaconMonitoringService; the other services keep running.
        applicationContext.stopService(new Intent(applicationContext, BeaconMonitoringService.class));
    }

    /**
     * This method will start the core SDK if it is enabled and the device meets the requirements.
     */
    public void startService() {
        // Checks run in this order: SDK enabled, then Play Services, then BLE. Missing Play
        // Services only logs, while missing BLE also calls shutdownDueToMinimumReqsNotMet.
        if (CacheManager.isSDKEnabled(applicationContext)) {
            if (Utils.isGooglePlayServicesAvailable(applicationContext)) {
                if (Utils.isBLESupported(applicationContext)) {
                    applicationContext.startService(new Intent(applicationContext, SetupIntentService.class));
                } else {
                    L.e(applicationContext, TAG, "Unable to start SDK, BLE component not found.  Shutting down.");
                    Utils.shutdownDueToMinimumReqsNotMet(applicationContext);
                }
            } else {
                L.e(applicationContext, TAG, "Unable to start services, Google Play Services is not available.");
            }
        } else {
            L.e(applicationContext, TAG, "Unable to start services, the SDK has been disabled");
        }
    }

    /**
     * This method will disable the entire SDK until re-enabled.
     */
    public void disableSDK() {
        // The flag is cached first, so startService refuses to start while the rest of this method
        // runs.
        CacheManager.cacheIsSdkEnabled(applicationContext, false);

        // On Lollipop and above, cancel all scheduled jobs.
        if (Utils.isAndroidLollipopOrAbove()) {
            // Scheduled jobs are only cancelled on Lollipop and above.
            Utils.cancelAllJobs(applicationContext);
        }

        //stop the background monitoring service and all related services/receivers
        stopBackgroundMonitoringService();
        applicationContext.stopService(new Intent(applicationContext, EventUploadService.class));
        applicationContext.stopService(new Intent(applicationContext, NotificationService.class));
        // Queued work items are dropped, so unsent events are lost.
        MNWorkQueue.getInstance(applicationContext).removeAllWorkItem();

        // DONT_KILL_APP changes the component state without killing the running process.
        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, ConnectionReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, SubSystemActionsReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, BeaconMonitoringService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, EventUploadService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, SetupIntentService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, GeofenceIntentService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        Utils.sendSDKEvent(applicationContext, Event.CodeType.SDK_STOP);
    }

    /**
     * This method will enable the SDK to run again.
     */
    public void enabledSDK() {
        // Re-enables every component that disableSDK turns off except ConnectionReceiver. No
        // service is started here; startService does that.
        CacheManager.cacheIsSdkEnabled(applicationContext, true);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, SubSystemActionsReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, BeaconMonitoringService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, EventUploadService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, SetupIntentService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        applicationContext.getPackageManager().setComponentEnabledSetting(new ComponentName(applicationContext, GeofenceIntentService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Utils.sendSDKEvent(applicationContext, Event.CodeType.SDK_START);
    }

    /**
     * Method to store the demographic information for an app.
     *
     * @param demographics Object of demographic information to be stored.
     */
    public void updateDemographics(Demographics demographics) {
        CacheManager.setDemographics(applicationContext, demographics);
    }

    /**
     * Method to get the previously set demographic information.  This information is set using the
     * {@code updateDemographics()} method.
     *
     * @return Demographic object with any information that may have been set.
     */
    public Demographics getDemographics() {
        return CacheManager.getDemographics(applicationContext);
    }

    /**
     * Method to store a set of key/value pairs. A null map removes all custom variables.
     *
     * @param customVariables Map of key/value pairs for the information you want to store.
     */
    public void updateCustomVars(Map<String, String> customVariables) {
        // A null map clears all stored variables. An empty map stores an empty list.
        if (customVariables == null) {
            CacheManager.removeAllCustomVars(applicationContext);
        } else {
            List<CustomVars> customVarsList = convertMapToCustomVars(customVariables);
            CacheManager.setCustomVars(applicationContext, customVarsList);
        }
    }

    /**
     * Entries whose value is null or empty are dropped and logged, not stored.
     */
    private List<CustomVars> convertMapToCustomVars(Map<String, String> map) {
        List<CustomVars> returnList = new ArrayList<>();

        for (String key : map.keySet()) {
            CustomVars customVar = new CustomVars();
            customVar.setName(key);

            String value = map.get(key);

            if (!TextUtils.isEmpty(value)) {
                customVar.setValue(map.get(key));
                returnList.add(customVar);
            } else {
                L.i(applicationContext, TAG, "Removing key: " + key + " from customvars because the value is empty or null.");
            }
        }
        return returnList;
    }


    /**
     * Method to retrieve previously set Custom Variables
     *
     * @return A Map representation of any previously set custom variables,
     * or an empty Map if none are stored.
     */
    public Map<String, String> getCustomVarsMap() {
        // If stored names repeat, the last value wins.
        Map<String, String> customVarsMap = new HashMap<>();
        List<CustomVars> customVars = CacheManager.getCustomVars(applicationContext);

        // A null stored list gives an empty map, never null.
        if (customVars != null) {
            for (CustomVars cv : customVars) {
                customVarsMap.put(cv.getName(), cv.getValue());
            }
        }

        return customVarsMap;
    }

    /**
     * Method to store a set of tags the developer can use to better target a segment of their users.
     *
     * @param tags List of String values to store. If any value is null, it will be removed.
     */
    public void updateTags(List<String> tags) {
        // Remove any null entries.
        // Iterator is used to avoid ConcurrentModificationExceptions.
        Iterator<String> iterator = tags.iterator();

        // The caller's list is edited in place, so it must support removal once a null is present.
        // A null tags list throws NullPointerException.
        while (iterator.hasNext()) {
            String tag = iterator.next();

            if (tag == null) {
                iterator.remove();
            }
        }

        CacheManager.cacheTags(applicationContext, tags);
    }

    /**
     * Method to retrieve any previously set tags.  These are set using the updateTags() method.
     *
     * @return List of String objects of any tags that may have been previously set.
     */
    public List<String> getTags() {
        return CacheManager.getTags(applicationContext);
    }

    /**
     * This method will allow the user to send up custom events.
     *
     * @param eventCode  Event code/name of the custom event. Must be non-null.
     * @param customTags Custom tags you want to send with the event. A null value here is OK.
     * @param beacon     The {@link BeaconInfo} object to associate with this custom event. A null value here is OK.
     * @throws IllegalArgumentException if the {@code eventCode} parameter is null or empty.
     */
    public void sendCustomEvent(String eventCode, Map<String, String> customTags, BeaconInfo beacon)
            throws IllegalArgumentException {
        List<CustomVars> customVars = null;

        // Checked before any other work, so an invalid code neither reads the cache nor queues
        // anything.
        if (TextUtils.isEmpty(eventCode)) {
            throw new IllegalArgumentException("All custom events must have an event code.");
        }

        if (customTags != null) {
            customVars = convertMapToCustomVars(customTags);
        }

        CommonPayload payload = CacheManager.getCommonPayload(applicationContext);
        // The returned payload is the one serialized below; the call's result replaces the cached
        // copy.
        payload = CommonPayloadUtils.addCustomEventToPayload(payload, eventCode, beacon, customVars);

        Gson g = new Gson();
        String stringPayload = g.toJson(payload);

        // An empty serialization queues nothing and raises no error.
        if (!TextUtils.isEmpty(stringPayload)) {
            // Send the payload off to get sent up.
            WorkRequest req = WorkRequest.getNewEventRequest(eventCode, stringPayload, true);

            MNWorkQueue.getInstance(applicationContext).addNewEvent(applicationContext, req, MNWorkQueue.CUSTOM_EVENT_TYPE);
            // The upload service starts after the event is queued, so the queue already holds it.
            applicationContext.startService(new Intent(applicationContext, EventUploadService.class));
        }
    }

    /**
     * Creates the singleton and registers the lifecycle callbacks on the application,
     * or shuts down if the minimum version is not met.
     *
     * @param application the application to attach to
     */
    public static void attachToApplication(Application application) {
        // Below the minimum version, no instance is made and no callbacks are registered.
        if (Utils.isMinimumVersionMet()) {
            // The instance is created first, so properties are cached before any lifecycle
            // callback can call startService.
            getInstance(application.getApplicationContext());
            ApplicationLifecycleListener lifecycleListener = ApplicationLifecycleListener.getInstance();
            application.registerActivityLifecycleCallbacks(lifecycleListener);
            // Needed for onTrimMemory; registering the activity callbacks alone does not deliver
            // it.
            application.registerComponentCallbacks(lifecycleListener);
        } else {
            Utils.shutdownDueToMinimumReqsNotMet(application.getApplicationContext());
        }
    }
}
