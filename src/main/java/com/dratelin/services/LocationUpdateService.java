/*
 * Collects work that needs a device location (configuration refreshes and event payloads) and
 * answers it once a single location lookup succeeds or gives up. onStartCommand either queues a
 * request and keeps the service alive, or, when the cache reports a suitable stored location,
 * handles the intent at once and stops. The Play Services client connected in onCreate reports
 * back through onConnected or onConnectionFailed. onConnected checks the device's location
 * settings and asks for one update. A fix, the five-minute timer, a connection failure or
 * onDestroy all end in locationRequestHasFinished, which drains the shared locationRequests list,
 * caches the result, starts uploading and stops the service.
 */
package com.dratelin.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.gson.Gson;
import com.dratelin.MNManager;
import com.dratelin.cache.CacheManager;
import com.dratelin.database.MNWorkQueue;
import com.dratelin.database.WorkRequest;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.DeviceLocation;
import com.dratelin.utils.CommonPayloadUtils;
import com.dratelin.utils.L;
import com.dratelin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Runs only as a started service, and each start intent is expected to carry ACTION_CONFIG or
 * ACTION_EVENT together with the matching extras declared below.
 */
public class LocationUpdateService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public final static String ACTION_CONFIG = "com.dratelin.action.CONFIG";
    public final static String ACTION_EVENT = "com.dratelin.action.EVENT";

    public final static String INTENT_EXTRA_EVENT_TYPE = "com.dratelin.intentextra.EVENTTYPE";
    public final static String INTENT_EXTRA_EVENT_PAYLOAD = "com.dratelin.intentextra.EVENTPAYLOAD";
    public final static String INTENT_EXTRA_CONFIG_IS_FROM_BEACON = "com.dratelin.intentextra.CONFIGISFROMBEACON";

    private static final String TAG = LocationUpdateService.class.getSimpleName();

    /**
     * Counts transient connection failures in a row. onConnected resets it to zero and
     * onConnectionFailed compares it against three.
     */
    private int googleApiClientRetries = 0;

    /**
     * Requests waiting for a location. onStartCommand appends to it and locationRequestHasFinished
     * empties it in order, so starts that arrive while a lookup is running are answered by that
     * same lookup.
     */
    private List<MNLocationRequest> locationRequests = new ArrayList<MNLocationRequest>();

    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes. It is used both as the expiration of the location
     * request and as the delay of the fallback timer, so the timer fires no earlier than the
     * request expires.
     */
    private static final long MAX_LOCATION_REQUEST_DURATION = 1000 * 60 * 5;
    /**
     * Bound to the looper of the thread that constructs the service, so mExpiredRunnable runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set only by onLocationChanged. onDestroy passes it on when requests are still pending, and a
     * null value there makes locationRequestHasFinished try the last known location instead.
     */
    private Location latestLocation = null;
    /**
     * Posted when an update is requested, and removed again in onLocationChanged so the requests
     * are not finished twice.
     */
    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            unableToObtainLocation();
        }
    };


    /**
     * The single-update request built in onConnected for whichever provider the settings check
     * chose.
     */
    private LocationRequest locationRequest;
    /**
     * Built and connected in onCreate, then disconnected and cleared in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always fails, so clients can only use startService.
        throw new UnsupportedOperationException("No plans to offer bound service.");
    }


    @Override
    public void onCreate() {
        // Connecting is asynchronous: its outcome arrives later in onConnected or
        // onConnectionFailed, and onConnected acts only if requests have been queued by then.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips all handling and falls through to stopSelf below.
        if (intent != null) {
            // When a fresh location is needed, the request is queued and the service stays alive
            // until the lookup finishes. Otherwise the intent is answered from the cache and the
            // service stops right away.
            if (CacheManager.shouldUpdateLocation(getApplicationContext())) {
                L.d(getApplicationContext(), TAG, "Need an updated location.");
                if (intent.getAction().equals(ACTION_CONFIG)) {
                    // The beacon flag travels with the request and is handed to SetupIntentService
                    // when the lookup finishes.
                    MNLocationRequest req = new MNLocationRequest(MNLocationRequest.CONFIG_LOCATION_REQUEST, intent.getBooleanExtra(INTENT_EXTRA_CONFIG_IS_FROM_BEACON, false));
                    locationRequests.add(req);
                } else if (intent.getAction().equals(ACTION_EVENT)) {
                    String stringEventPayload = intent.getStringExtra(INTENT_EXTRA_EVENT_PAYLOAD);
                    String eventType = intent.getStringExtra(INTENT_EXTRA_EVENT_TYPE);
                    // An event missing its payload or its type is dropped, but the service still
                    // returns START_STICKY.
                    if (!TextUtils.isEmpty(stringEventPayload) && !TextUtils.isEmpty(eventType)) {
                        MNLocationRequest req = new MNLocationRequest(MNLocationRequest.EVENT_LOCATION_REQUEST, stringEventPayload, eventType);
                        locationRequests.add(req);
                    }
                }
                // START_STICKY keeps the service running for the pending lookup. Stopping is left
                // to locationRequestHasFinished.
                return START_STICKY;
            } else {
                L.d(getApplicationContext(), TAG, "Found a suitable cached location.");
                if (intent.getAction().equals(ACTION_CONFIG)) {
                    // On a cache hit the config path goes through MNManager.startService rather
                    // than SetupIntentService.
                    MNManager.getInstance(getApplicationContext()).startService();
                } else if (intent.getAction().equals(ACTION_EVENT)) {
                    // The cached DeviceLocation is merged into the payload, the event is queued
                    // and uploading is started: the same steps locationRequestHasFinished takes
                    // for queued events.
                    DeviceLocation location = CacheManager.getLastLocation(getApplicationContext());
                    String stringEventPayload = intent.getStringExtra(INTENT_EXTRA_EVENT_PAYLOAD);
                    String eventType = intent.getStringExtra(INTENT_EXTRA_EVENT_TYPE);
                    Gson g = new Gson();
                    CommonPayload eventPayload = g.fromJson(stringEventPayload, CommonPayload.class);

                    if (!TextUtils.isEmpty(stringEventPayload) && !TextUtils.isEmpty(eventType)) {
                        eventPayload = CommonPayloadUtils.addDeviceLocationToEventPayload(eventPayload, location);
                        stringEventPayload = g.toJson(eventPayload);
                        WorkRequest req = WorkRequest.getNewEventRequest(eventType, stringEventPayload, false);
                        MNWorkQueue.getInstance(getApplicationContext()).addNewEvent(getApplicationContext(), req, MNWorkQueue.NORMAL_EVENT_TYPE);
                        getApplicationContext().startService(new Intent(getApplicationContext(), EventUploadService.class));
                    }
                }
            }
        }

        // Reached for a null intent and after a cache hit.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Requests still waiting when the service is destroyed are answered with the last fix. If
        // there is none, the last known location is tried, and failing that they are sent without
        // a location.
        if (locationRequests != null && locationRequests.size() > 0) {
            locationRequestHasFinished(latestLocation);
        }

        // Disconnects only a client that is connected or still connecting.
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        super.onDestroy();
    }



    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A successful connect clears the transient retry count so that later failures start again
        // from zero.
        googleApiClientRetries = 0;

        // If nothing is queued when the connection completes, no lookup is started.
        if (locationRequests != null && locationRequests.size() > 0) {
            // Both priorities go into the settings check so that the result reports the state of
            // both the GPS and the network providers. The branches below then choose high accuracy
            // when GPS is usable, or else balanced accuracy when network location is usable.
            LocationRequest locationRequestHighAccuracy = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationRequest locationRequestBalanced = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequestHighAccuracy)
                    .addLocationRequest(locationRequestBalanced);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                    .checkLocationSettings(mGoogleApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    // The callback runs later, so any requests queued in the meantime are still in
                    // the list when it finishes.
                    LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                    if (locationSettingsStates.isLocationPresent() && locationSettingsStates.isLocationUsable()) {
                        if (locationSettingsStates.isGpsPresent() && locationSettingsStates.isGpsUsable()) {
                            // Both provider branches require fine location permission. Without it
                            // the requests finish with no fresh fix, and
                            // locationRequestHasFinished also skips the last-known lookup because
                            // it checks the same permission.
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                // At most one update, and the request expires after five minutes.
                                locationRequest = LocationRequest.create()
                                        .setNumUpdates(1)
                                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                        .setExpirationDuration(MAX_LOCATION_REQUEST_DURATION);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, LocationUpdateService.this);
                                // Fallback timer: if no update arrives within
                                // MAX_LOCATION_REQUEST_DURATION, unableToObtainLocation finishes
                                // the requests.
                                handler.postDelayed(mExpiredRunnable, MAX_LOCATION_REQUEST_DURATION);
                            } else {
                                locationRequestHasFinished(null);
                            }
                        } else if (locationSettingsStates.isNetworkLocationPresent() && locationSettingsStates.isNetworkLocationUsable()) {
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                locationRequest = LocationRequest.create()
                                        .setNumUpdates(1)
                                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                        .setExpirationDuration(MAX_LOCATION_REQUEST_DURATION);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, LocationUpdateService.this);
                                handler.postDelayed(mExpiredRunnable, MAX_LOCATION_REQUEST_DURATION);
                            } else {
                                locationRequestHasFinished(null);
                            }
                        } else {
                            // Location is on, but neither GPS nor network location is usable.
                            locationRequestHasFinished(null);
                        }
                    } else {
                        // Location is switched off or cannot be used on the device.
                        locationRequestHasFinished(null);
                    }
                }
            });
        }
    }

    /**
     * A suspension is ignored, so pending requests wait for a later callback or for onDestroy.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        L.e(getApplicationContext(), TAG, "Failed to connect to GoogleAPIClient. Error - " + connectionResult.getErrorCode() + ": " + connectionResult.getErrorMessage());

        // Play Services problems the user may resolve are broadcast, then fall through to
        // finishing without a fresh location. Other permanent and unlisted errors just finish.
        // Transient errors reconnect.
        switch (connectionResult.getErrorCode()) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.RESOLUTION_REQUIRED:
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                Utils.sendGooglePlayServicesUpgradeBroadcast(getApplicationContext(), connectionResult.getErrorCode());
                // falls through: the pending requests are finished without a fresh location
            case ConnectionResult.SIGN_IN_REQUIRED:
            case ConnectionResult.INVALID_ACCOUNT:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.DEVELOPER_ERROR:
            case ConnectionResult.LICENSE_CHECK_FAILED:
            case ConnectionResult.API_UNAVAILABLE:
            case ConnectionResult.SIGN_IN_FAILED:
            case ConnectionResult.SERVICE_UPDATING:
            case ConnectionResult.RESTRICTED_PROFILE:
                locationRequestHasFinished(null);
                break;
            case ConnectionResult.NETWORK_ERROR:
            case ConnectionResult.INTERNAL_ERROR:
            case ConnectionResult.CANCELED:
            case ConnectionResult.TIMEOUT:
            case ConnectionResult.INTERRUPTED:
                // Example: the first three transient failures raise the count to 1, 2 and 3 and
                // each reconnects. The fourth raises it to 4, and the requests are finished.
                googleApiClientRetries++;
                // At most three reconnects, and only while requests are pending. After that,
                // the pending requests are finished without a fresh location.
                if (googleApiClientRetries <= 3 && locationRequests.size() > 0) {
                    mGoogleApiClient.connect();
                } else {
                    locationRequestHasFinished(null);
                }
                break;
            default:
                locationRequestHasFinished(null);
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        L.d(getApplicationContext(), TAG, "Successfully received location update.");
        // Kept so that onDestroy could still use it, although the call below normally empties the
        // queue first.
        latestLocation = location;
        // Cancels the timeout before finishing so that the timer cannot answer the requests a
        // second time.
        handler.removeCallbacks(mExpiredRunnable);
        locationRequestHasFinished(location);
    }

    /**
     * Timer path: no fix arrived within five minutes.
     */
    private void unableToObtainLocation() {
        L.d(getApplicationContext(), TAG, "Location update request timed out.");
        locationRequestHasFinished(null);
    }


    /**
     * Resolves the best location and sends every queued request with it. A fresh fix is used
     * first. Otherwise the last known location is used when the client is connected and fine
     * permission is granted. Otherwise the location is null. The queue is emptied, uploading is
     * started and the service stops.
     */
    private void locationRequestHasFinished(Location location) {
        L.d(getApplicationContext(), TAG, "Finished location request: " + locationRequests.size() + " requests to handle");
        DeviceLocation deviceLocation = null;
        if (location != null) {
            deviceLocation = CommonPayloadUtils.getDeviceLocationFromLocation(location);
        } else if (mGoogleApiClient.isConnected() && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only a connected client can be asked. May return null when no location has been
            // recorded yet.
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (location != null) {
                deviceLocation = CommonPayloadUtils.getDeviceLocationFromLocation(location);
            }
        }

        // The cache is written even when deviceLocation is null.
        CacheManager.cacheLastLocation(getApplicationContext(), deviceLocation);

        Gson g = new Gson();

        // Each request is removed as it is handled, so a later call such as the one in onDestroy
        // finds the list empty and sends nothing again.
        for (ListIterator<MNLocationRequest> it = locationRequests.listIterator(); it.hasNext(); ) {
            MNLocationRequest req = it.next();
            switch (req.type) {
                case MNLocationRequest.CONFIG_LOCATION_REQUEST: {
                    Intent i = new Intent(getApplicationContext(), SetupIntentService.class);
                    // The extra is added only when the flag is true. A false flag leaves the
                    // intent without it.
                    if (req.isBeaconTriggeredConfig) {
                        i.putExtra(SetupIntentService.INTENT_EXTRA_FROM_REGION_ENTER, req.isBeaconTriggeredConfig);
                    }
                    getApplicationContext().startService(i);
                    break;
                }
                case MNLocationRequest.EVENT_LOCATION_REQUEST: {
                    String stringPayload = req.payload;
                    // A payload that parses to null is skipped, and nothing is queued for it.
                    CommonPayload payload = g.fromJson(stringPayload, CommonPayload.class);

                    if (payload != null) {
                        // deviceLocation is null when neither a fix nor a last known location was
                        // available.
                        payload = CommonPayloadUtils.addDeviceLocationToEventPayload(payload, deviceLocation);
                        stringPayload = g.toJson(payload);
                        WorkRequest workRequest = WorkRequest.getNewEventRequest(req.eventType, stringPayload, false);
                        MNWorkQueue.getInstance(getApplicationContext()).addNewEvent(getApplicationContext(), workRequest, MNWorkQueue.NORMAL_EVENT_TYPE);
                    }
                    break;
                }
            }
            it.remove();
        }
        // Uploading is started even when only config requests were handled and no event was
        // queued.
        getApplicationContext().startService(new Intent(getApplicationContext(), EventUploadService.class));
        // stopSelf leads to onDestroy, which then finds no requests and only disconnects the
        // client.
        stopSelf();
    }


    /**
     * One queued request. CONFIG_LOCATION_REQUEST uses only isBeaconTriggeredConfig, and
     * EVENT_LOCATION_REQUEST uses only payload and eventType.
     */
    private static class MNLocationRequest {
        private static final int CONFIG_LOCATION_REQUEST = 1;
        private static final int EVENT_LOCATION_REQUEST = 2;
        private String eventType;
        private String payload;
        private int type;
        private boolean isBeaconTriggeredConfig = false;

        private MNLocationRequest(int type, String payload, String eventType) {
            this.type = type;
            this.payload = payload;
            this.eventType = eventType;
        }

        private MNLocationRequest(int type, boolean isBeaconTriggeredConfig) {
            this.type = type;
            this.isBeaconTriggeredConfig = isBeaconTriggeredConfig;
        }
    }
}
