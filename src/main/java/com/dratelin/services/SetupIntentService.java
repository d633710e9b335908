/*
 * Runs the SDK setup on an IntentService worker thread, one intent at a time. onHandleIntent
 * decides whether a run is due, resolves a device location from the intent, from the cache or by
 * handing off to LocationUpdateService, then fetches the config, caches it with its reload time,
 * applies its app settings and registers geofences before starting or stopping
 * BeaconMonitoringService. All state between runs lives in CacheManager, and the step order
 * matters: the settings step caches the geofence radius that geofence registration then reads.
 */
package com.dratelin.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dratelin.cache.CacheManager;
import com.dratelin.constants.AppSettingConstants;
import com.dratelin.exceptions.UncaughtExceptionHandler;
import com.dratelin.model.Config;
import com.dratelin.model.commonpayload.DeviceLocation;
import com.dratelin.utils.CommonPayloadUtils;
import com.dratelin.utils.ConnectionUtils;
import com.dratelin.utils.GeofenceUtils;
import com.dratelin.utils.L;
import com.dratelin.utils.Utils;

import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sets the SDK up: takes the device location, fetches and caches the config, applies its app
 * settings, registers the geofences and starts or stops beacon monitoring.
 */
public class SetupIntentService extends IntentService {

    private static final String TAG = SetupIntentService.class.getSimpleName();
    public static final String INTENT_EXTRA_FROM_REGION_ENTER = "com.dratelin.setupFromRegionEnter";
    public static final String INTENT_EXTRA_LOCATION = "com.dratelin.setupIntentExtraLocation";
    public static final String MASTER_GEOFENCE_ID = "gf_mn_master";

    public SetupIntentService() {
        super("SetupIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Installed on this worker thread only, so a throw anywhere in the run below reaches
        // UncaughtExceptionHandler with the application context.
        Thread.currentThread().setUncaughtExceptionHandler(
                new UncaughtExceptionHandler(getApplicationContext()));
        Context context = getApplicationContext();

        boolean fromRegionEnter = intent != null && intent.getBooleanExtra(INTENT_EXTRA_FROM_REGION_ENTER, false);
        // A region enter reloads the config only once the BCEN interval has passed.
        if (fromRegionEnter && !(CacheManager.isBCENConfigIntervalEnabled(context)
                && System.currentTimeMillis() - CacheManager.getLastConfigReloadTime(context) > CacheManager.getBCENConfigInterval(context))) {
            // Example: with a 600000 ms interval and the last reload 300000 ms ago, 300000 is not
            // greater than 600000, so the run ends here; with the interval disabled, every
            // region-enter run ends here.
            L.d(context, TAG, "Config reload after region enter is not due.");
            return;
        }

        // Location source by priority: a Location in the intent, then the cached location when
        // CacheManager reports no update is needed, otherwise none yet.
        Location extraLocation = intent == null ? null : (Location) intent.getParcelableExtra(INTENT_EXTRA_LOCATION);
        DeviceLocation location;
        if (extraLocation != null) {
            location = CommonPayloadUtils.getDeviceLocationFromLocation(extraLocation);
        } else if (!CacheManager.shouldUpdateLocation(context)) {
            location = CacheManager.getLastLocation(context);
        } else {
            // LocationUpdateService starts setup again once it has a fix.
            L.d(context, TAG, "No fresh location, asking LocationUpdateService first.");
            Intent locationIntent = new Intent(context, LocationUpdateService.class);
            locationIntent.setAction(LocationUpdateService.ACTION_CONFIG);
            locationIntent.putExtra(LocationUpdateService.INTENT_EXTRA_CONFIG_IS_FROM_BEACON, fromRegionEnter);
            context.startService(locationIntent);
            return;
        }

        Utils.getIdFA(context);
        Config config = fetchConfig(context, location);
        // A failed fetch returns before anything is cached, so the previous config, reload time,
        // settings and geofences stay as they were.
        if (config == null) {
            L.e(context, TAG, "Unable to retrieve the config, setup stopped.");
            return;
        }
        CacheManager.cacheConfig(context, config);
        // Stamped only after a successful fetch; the region-enter gate above measures its interval
        // from this time.
        CacheManager.cacheLastConfigReloadTime(context, System.currentTimeMillis());

        // Must run before registerGeofences, which reads the geofence radius this call caches for
        // the master fence.
        applyAppSettings(context, config.getAppSettings());
        registerGeofences(context, config, location);

        // Monitoring runs only when scanning is not disabled, BLE is supported and Bluetooth is
        // on; if any check fails the service is stopped, which does nothing when it is not
        // running.
        if (!CacheManager.isBTScanningDisabled(context) && Utils.isBLESupported(context)
                && Utils.isBluetoothEnabled(context)) {
            context.startService(new Intent(context, BeaconMonitoringService.class));
        } else {
            context.stopService(new Intent(context, BeaconMonitoringService.class));
        }
    }

    /**
     * POSTs the common payload and the device location to /v2/config. Time-outs are retried with
     * exponential backoff; any other failure gives null.
     */
    private Config fetchConfig(Context context, DeviceLocation location) {
        Gson gson = new Gson();
        // The cached common payload becomes the top-level JSON object, and the location, when
        // known, is added to it under deviceLocation.
        JsonObject body = gson.toJsonTree(CacheManager.getCommonPayload(context)).getAsJsonObject();
        if (location != null) {
            body.add("deviceLocation", gson.toJsonTree(location));
        }
        byte[] payload = body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String uri = CacheManager.getURI(context) + "/v2/config";

        // retries counts attempts from 0, so there are at most MAX_HTTP_RETRIES + 1 attempts, the
        // first without a delay; with a limit of 3 that would be four requests and three sleeps.
        for (int retries = 0; retries <= ConnectionUtils.MAX_HTTP_RETRIES; retries++) {
            if (retries > 0) {
                try {
                    Thread.sleep(ConnectionUtils.getBackoffIntervalExp(retries));
                } catch (InterruptedException e) {
                    return null;
                }
            }
            HttpsURLConnection conn = null;
            try {
                conn = ConnectionUtils.getHttpsConnection(uri, CacheManager.getAuthString(context));
                OutputStream out = conn.getOutputStream();
                out.write(payload);
                out.close();
                // Only status 200 is parsed; any other status returns null at once, without a
                // retry.
                if (conn.getResponseCode() == 200) {
                    String data = ConnectionUtils.convertStreamToString(conn.getInputStream(), "UTF-8");
                    // Gson returns null for an empty body, which the caller treats like any other
                    // failure.
                    return gson.fromJson(data, Config.class);
                }
                L.e(context, TAG, "HTTP Error getting config from: " + uri + " " + conn.getResponseCode());
                return null;
            } catch (SocketTimeoutException e) {
                L.d(context, TAG, "Config request timed out, retrying.");
            } catch (Exception e) {
                L.e(context, TAG, e);
                return null;
            } finally {
                if (conn != null) {
                    // Runs on every path, including the returns inside try, so each attempt's
                    // connection is released before the next one opens.
                    conn.disconnect();
                }
            }
        }
        return null;
    }

    private void applyAppSettings(Context context, Map<String, String> settings) {
        int radius = AppSettingConstants.DEFAULT_MASTER_GEOFENCE_RADIUS;
        if (settings != null) {
            // One try covers both numbers: a bad radius also skips the interval, while a bad
            // interval keeps an already parsed radius.
            try {
                if (settings.get(AppSettingConstants.GEOFENCE_RADIUS) != null) {
                    // Parsed as a double and truncated, so "150.9" becomes 150.
                    radius = (int) Double.parseDouble(settings.get(AppSettingConstants.GEOFENCE_RADIUS));
                }
                String interval = settings.get(AppSettingConstants.BCEN_CONFIG_INTERVAL);
                if (interval != null) {
                    // A zero or negative interval turns the reload after region enters off.
                    long millis = (long) Double.parseDouble(interval);
                    // For example "0" or "-5" disables the reload and leaves the previously cached
                    // interval untouched; "900000" enables it and caches 900000.
                    CacheManager.setBCENConfigIntervalEnabled(context, millis > 0);
                    if (millis > 0) {
                        CacheManager.cacheBCENConfigInterval(context, millis);
                    }
                }
            } catch (NumberFormatException e) {
                L.e(context, TAG, e);
            }
            String sentryLogging = settings.get(AppSettingConstants.ANDROID_SENTRY_LOGGING);
            if (sentryLogging != null) {
                // parseBoolean is true only for "true" in any letter case; any other text caches
                // false.
                CacheManager.cacheIsSentryLoggingEnabled(context, Boolean.parseBoolean(sentryLogging));
            }
        }
        // Always cached, so a config without the setting, or with no settings at all, resets the
        // radius to the default.
        CacheManager.cacheGeofenceRadius(context, radius);
    }

    /**
     * Registers the master fence around the device and the config's fences, replacing the ones
     * registered before.
     */
    private void registerGeofences(final Context context, Config config, DeviceLocation location) {
        List<Geofence> geofences = new ArrayList<>();
        if (location != null) {
            geofences.add(new Geofence.Builder()
                    .setRequestId(MASTER_GEOFENCE_ID)
                    .setCircularRegion(location.getLat(), location.getLng(), CacheManager.getGeofenceRadius(context))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        List<Geofence> configGeofences = GeofenceUtils.getAndroidGeofences(context, config.getGeofences());
        if (configGeofences != null) {
            geofences.addAll(configGeofences);
        }
        // Returning here leaves the earlier registration and the cached id set untouched.
        GeofencingRequest request = GeofenceUtils.getGeofencingRequest(geofences);
        // addGeofences throws a SecurityException without fine location permission, so the method
        // stops before reaching it.
        if (request == null || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        GoogleApiClient client = Utils.getConnectedLocationClient(context);
        if (client == null) {
            return;
        }
        Set<String> previousIds = CacheManager.getListOfGeofenceId(context);
        if (previousIds != null && !previousIds.isEmpty()) {
            // The ids cached by the previous run are how the old fences are found; fences
            // registered any other way are not removed here.
            LocationServices.GeofencingApi.removeGeofences(client, new ArrayList<>(previousIds));
        }
        LocationServices.GeofencingApi.addGeofences(client, request, GeofenceUtils.getGeofencePendingIntent(context))
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            L.i(context, TAG, "Successfully registered geofences.");
                        } else {
                            L.e(context, TAG, "Registering geofences failed: " + status.getStatusCode());
                        }
                    }
                });
        // The ids are cached as soon as the add is requested, before onResult reports success or
        // failure; the next run removes exactly these.
        Set<String> ids = new HashSet<>();
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        CacheManager.cacheListOfGeofenceId(context, ids);
    }
}
