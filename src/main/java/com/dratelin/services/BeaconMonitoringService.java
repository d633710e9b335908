/*
 * Runs a started Android service that monitors the configured beacon regions with the AltBeacon
 * library. After a region enter or exit, or while the app is in the foreground, it also ranges all
 * nearby beacons in windows of just over eight seconds. onStartCommand builds the regions from the
 * cached config and binds to the beacon manager, and onBeaconServiceConnect then installs the
 * monitor and range notifiers and starts monitoring. Readings build up per beacon until a window
 * closes. The batch is then filtered to the configured UUIDs and compared with the cached tracked
 * list, which queues exit events and hands enter events to the location service. A wake lock taken
 * on region transitions is released when the window closes, and a Google API location client is
 * connected alongside, with a limited retry on transient failures.
 */
package com.dratelin.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.dratelin.ApplicationLifecycleListener;
import com.dratelin.MNManager;
import com.dratelin.cache.CacheManager;
import com.dratelin.database.MNWorkQueue;
import com.dratelin.database.WorkRequest;
import com.dratelin.model.Config;
import com.dratelin.model.beacon.BeaconInfo;
import com.dratelin.model.beacon.BeaconRegion;
import com.dratelin.model.beacon.BeaconTracker;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.Event;
import com.dratelin.utils.CommonPayloadUtils;
import com.dratelin.utils.L;
import com.dratelin.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconMonitoringService extends Service implements BeaconConsumer, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private BeaconManager beaconManager;
    /**
     * Readings for the current ranging window, keyed as uuid_major_minor. The range notifier swaps
     * in a new map when the window closes, so each batch is handled once.
     */
    private Map<String, BeaconInfo> allBeaconReadings = new HashMap<>();
    /**
     * Start of the current window in wall-clock millis; set by startRanging and reset each time a
     * window is flushed.
     */
    private long rangeStartTime;
    /**
     * Stops startRanging from starting twice and keeps onStartCommand from switching to background
     * mode mid-window; cleared only when ranging stops in the background.
     */
    private boolean isCurrentlyRanging = false;
    private Region currentRangeRegion;
    /**
     * A window closes on the first range callback that arrives more than 8000 ms after
     * rangeStartTime. For example, a start at 0 with callbacks at 7900 and 9100 closes at 9100, so
     * windows run somewhat longer than this.
     */
    private static final long MAX_RANGE_TIME_MILLIS = 8000;
    /**
     * Taken on region enter or exit and released when the next window closes, keeping the device
     * awake through the ranging that follows.
     */
    private PowerManager.WakeLock wakeLock;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Counts transient connection failures; onConnectionFailed rebuilds the client while the count
     * stays at 3 or below, and onConnected resets it.
     */
    private int googleApiClientRetries = 0;
    /**
     * Built once from the cached config; while it is empty, onStartCommand does not bind to the
     * beacon manager.
     */
    private List<Region> regions = new ArrayList<>();
    private static final String TAG = BeaconMonitoringService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started; any bind attempt fails.
        throw new UnsupportedOperationException("No plan to support bound services.");
    }

    @Override
    public void onCreate() {
        beaconManager = BeaconManager.getInstanceForApplication(this.getApplicationContext());
        // In background mode, scan for a 5 sec period every 30 sec.
        beaconManager.setBackgroundScanPeriod(5000);
        beaconManager.setBackgroundBetweenScanPeriod(30000);
        // Region without identifiers, used to range all beacons.
        currentRangeRegion = new Region("com.dratelin", null, null, null);
        // addToBeaconMap reads three identifiers, the transmit power and data field 0 from each
        // parsed beacon, so this layout must keep supplying them.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connection is asynchronous; the result arrives later in onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Regions are kept across repeated start commands, so the config is read only until a
        // non-empty list has been built.
        if (regions.size() == 0) {
            Config config = CacheManager.getConfig(getApplicationContext());
            getRegionsToMonitor(config);
        }

        if (regions.size() != 0) { //We successfully built the regions, start bluetooth scanning

            // Once bound, a new start command only tries to range; the first bind leads to
            // onBeaconServiceConnect, which starts monitoring and then ranging.
            if (beaconManager.isBound(this)) {
                startRanging(false);
            } else {
                beaconManager.bind(this);
            }
        }


        // Only if the app isn't active and we're not currently ranging should we enter passive mode.
        if (!isCurrentlyRanging && ApplicationLifecycleListener.getInstance().isAppInBackground()) {
            beaconManager.setBackgroundMode(true);
        } else {
            beaconManager.setBackgroundMode(false);
        }

        // START_STICKY has the system recreate the service after it is killed, running onCreate
        // and this method again.
        return Service.START_STICKY;
    }

    private void getRegionsToMonitor(Config config) {
        if (config.getBeaconRegions() != null) {
            for (BeaconRegion beaconRegion : config.getBeaconRegions()) {
                // Major and minor are null, so each region matches every beacon with the
                // configured UUID.
                Region region = new Region(beaconRegion.getId(), Identifier.parse(beaconRegion.getUuid()), null, null);
                regions.add(region);
            }
        } else {
            L.e(this.getApplicationContext(), TAG, "Unable to start beacon monitoring, no regions returned from server.");
            // stopSelf does not return early here; onStartCommand still finishes and, with no
            // regions, skips binding.
            this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Monitoring and ranging are stopped before unbinding; a RemoteException from any call
            // in this block skips the steps after it.
            for (Region r : beaconManager.getMonitoredRegions()) {
                beaconManager.stopMonitoringBeaconsInRegion(r);
            }
            for (Region r : beaconManager.getRangedRegions()) {
                beaconManager.stopRangingBeaconsInRegion(r);
            }
            if (beaconManager.isBound(this)) {
                beaconManager.unbind(this);
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (RemoteException e) {
            L.e(getApplicationContext(), TAG, e);
        }
        // The client is disconnected and cleared when connected or still connecting.
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBeaconServiceConnect() {

        // The notifiers are installed before monitoring starts below, so the first transitions and
        // range results reach them.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                L.i(BeaconMonitoringService.this.getApplicationContext(), TAG, "Entered Region: " + region.getUniqueId());
                // A lock that is already held is reused, so repeated transitions within one window
                // take only one.
                if (wakeLock == null || !wakeLock.isHeld()) {
                    wakeLock = Utils.acquireWakeLock(BeaconMonitoringService.this.getApplicationContext(), this.getClass().getName());
                }

                // The extra tells SetupIntentService that this start came from a region enter.
                Intent i = new Intent(getApplicationContext(), SetupIntentService.class);
                i.putExtra(SetupIntentService.INTENT_EXTRA_FROM_REGION_ENTER, true);
                getApplicationContext().startService(i);

                sendRegionEvent(Event.CodeType.ENTER_BEACON_REGION, region.getUniqueId());
                // Passing true ranges even while the app is in the background; startRanging does
                // nothing if a window is already open.
                startRanging(true);
            }

            @Override
            public void didExitRegion(Region region) {
                L.i(BeaconMonitoringService.this.getApplicationContext(), TAG, "Exited Region " + region.getUniqueId());
                if (wakeLock == null || !wakeLock.isHeld()) {
                    wakeLock = Utils.acquireWakeLock(BeaconMonitoringService.this.getApplicationContext(), this.getClass().getName());
                }

                startRanging(true);
                sendRegionEvent(Event.CodeType.EXIT_BEACON_REGION, region.getUniqueId());
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {

            }
        });

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                L.d(getApplicationContext(), TAG + ".OnRangeNotifier", "Found " + beacons.size() + " beacons.");

                for (Beacon b : beacons) {
                    // Every callback within the window adds to allBeaconReadings; handling waits
                    // until the window has closed.
                    addToBeaconMap(b);
                }
                if (System.currentTimeMillis() - rangeStartTime > MAX_RANGE_TIME_MILLIS) {

                    // The batch is detached and a new map and start time are set first, so
                    // callbacks during handling fill the next window and do not change this batch.
                    Map<String, BeaconInfo> foundBeacons = allBeaconReadings;
                    allBeaconReadings = new HashMap<>();
                    rangeStartTime = System.currentTimeMillis();
                    L.d(getApplicationContext(), TAG + ".OnRangeNotifier", "Ranged for long enough, handle events.");

                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        wakeLock = null;
                    }

                    try {
                        // In the foreground ranging continues and the next window begins at once;
                        // in the background ranging stops until the next region transition.
                        if (ApplicationLifecycleListener.getInstance().isAppInBackground()) {

                            beaconManager.stopRangingBeaconsInRegion(region);
                            isCurrentlyRanging = false;
                            beaconManager.setBackgroundMode(true);
                        }
                    } catch (RemoteException e) {
                        L.e(getApplicationContext(), TAG, e);
                    }
                    // Filtering runs before handling, so beacons outside the configured UUIDs
                    // never produce enter or exit events.
                    filterOutNonMobiquityBeacons(foundBeacons);
                    handleBeaconEvents(foundBeacons);
                }
            }
        });

        try {
            L.i(this.getApplicationContext(), TAG, "Starting to monitor for beacons in " + regions.size() + " regions");
            // Applies the background scan periods set in onCreate to the now-bound manager.
            beaconManager.updateScanPeriods();
            for (Region r : regions) {
                beaconManager.startMonitoringBeaconsInRegion(r);
            }
            // false: ranges now only if the app is in the foreground.
            startRanging(false);
        } catch (RemoteException e) {
            // Any failure to start monitoring ends the service.
            Utils.sendSentryEventFromException(getApplicationContext(), "Unable to start monitoring service, RemoteException encountered", e);
            L.e(getApplicationContext(), TAG, "Unable to start monitoring service, RemoteException encountered: " + e.getMessage());
            this.stopSelf();
        } catch (Exception e) {
            L.e(BeaconMonitoringService.this.getApplicationContext(), TAG, "Exception encountered when attempting to start beacon monitoring: " + e.getMessage());
            Utils.sendSentryEventFromException(BeaconMonitoringService.this.getApplicationContext(), "Exception encountered when attempting to start beacon monitoring", e);
            this.stopSelf();
        }

    }

    private void startRanging(boolean rangingAfterBeacon) {
        try {
            // Starts only when no window is open, and in the background only when a region
            // transition asked for it. Example: app in background with rangingAfterBeacon false
            // gives no ranging, while the true passed by didEnterRegion ranges.
            if (!this.isCurrentlyRanging && (!ApplicationLifecycleListener.getInstance().isAppInBackground() || rangingAfterBeacon)) {
                isCurrentlyRanging = true;
                // Leaves background mode, so the window scans with foreground periods instead of
                // the 5 s in every 30 s set in onCreate.
                beaconManager.setBackgroundMode(false);
                rangeStartTime = System.currentTimeMillis();
                // currentRangeRegion has no identifiers, so every beacon the parser decodes is
                // ranged, and filterOutNonMobiquityBeacons narrows the batch later.
                beaconManager.startRangingBeaconsInRegion(currentRangeRegion);
            }
        } catch (RemoteException e) {
            Utils.sendSentryEventFromException(getApplicationContext(), "Unable to start ranging, RemoteException encountered", e);
            L.e(getApplicationContext(), TAG, "Unable to start ranging, RemoteException encountered: " + e.getMessage());
        }
    }

    private void sendRegionEvent(Event.CodeType type, String beaconRegionId) {
        // The cached base payload gets the region event added before it is sent.
        CommonPayload commonPayload = CacheManager.getCommonPayload(getApplicationContext());
        commonPayload = CommonPayloadUtils.addBeaconRegionEventToPayload(commonPayload, type, beaconRegionId);
        Utils.sendEvent(getApplicationContext(), type, commonPayload);
    }

    private void addToBeaconMap(Beacon b) {
        // Key format is uuid_major_minor; for example, major 12 and minor 3 give <uuid>_12_3.
        // handleBeaconEvents compares it with the cached tracker keys, so both must use the same
        // form.
        String name = b.getId1().toUuid().toString() + "_" + b.getId2().toString() + "_" + b.getId3().toString();
        BeaconInfo beaconInfo = allBeaconReadings.get(name);
        // The first reading of a beacon in this window creates its entry; later readings update
        // the same object.
        if (beaconInfo == null) {
            beaconInfo = new BeaconInfo();
            beaconInfo.setUuid(b.getId1().toUuid().toString().toUpperCase(Locale.US));
            beaconInfo.setMajor(b.getId2().toInt());
            beaconInfo.setMinor(b.getId3().toInt());
            BeaconInfo.Proximity beaconProximity = new BeaconInfo.Proximity();
            beaconInfo.setProximity(beaconProximity);
        }
        // Data field 0 is the battery level. Battery, accuracy and calpow are overwritten by each
        // reading, while RSSI measurements accumulate across the window.
        beaconInfo.setBatteryLevel(b.getDataFields().get(0));
        BeaconInfo.Proximity beaconProximity = beaconInfo.getProximity();
        beaconProximity.addRssiMeasurement(b.getRssi());
        beaconProximity.setAccuracy(b.getDistance());
        beaconProximity.setCalpow(b.getTxPower());

        allBeaconReadings.put(name, beaconInfo);
    }

    private void handleBeaconEvents(Map<String, BeaconInfo> beaconInfoMap) {
        // Set only when an exit event is queued, so the upload service starts only then; enter
        // events go to LocationUpdateService instead.
        boolean startService = false;
        // Beacons tracked from earlier windows; the diff below turns differences with this batch
        // into events. For example, tracked {A, B} and found {B, C} give an exit for A and an
        // enter for C, leaving {B, C} tracked.
        Map<String, BeaconTracker> trackedBeacons = CacheManager.getBeaconList(getApplicationContext());
        CommonPayload basePayload = CacheManager.getCommonPayload(getApplicationContext());
        Gson g = new Gson();
        MNWorkQueue workQueue = MNWorkQueue.getInstance(getApplicationContext());
        // Look for exited beacons
        Iterator<String> iterator = trackedBeacons.keySet().iterator();
        L.d(getApplicationContext(), TAG, "Looking for Beacon Exits");
        while (iterator.hasNext()) {
            String key = iterator.next();
            BeaconTracker trackedBeacon = trackedBeacons.get(key);
            // If the key is not there, the beacon is not there.
            if (!beaconInfoMap.containsKey(key)) {
                L.d(getApplicationContext(), TAG, "Uploading Beacon Exit event.");
                CommonPayload eventPayload = CommonPayloadUtils.addBeaconExitEventToPayload(basePayload, trackedBeacon.getBeaconInfo());
                String json = g.toJson(eventPayload);

                // The tracker is removed only when an event was queued, so a beacon whose payload
                // serialises to empty stays tracked and is checked again next window.
                if (!TextUtils.isEmpty(json)) {
                    WorkRequest req = WorkRequest.getNewEventRequest(Event.CodeType.EXIT_BEACON.toString(), json, false);
                    workQueue.addNewEvent(getApplicationContext(), req, MNWorkQueue.NORMAL_EVENT_TYPE);
                    startService = true;
                    iterator.remove();
                }
            }
        }
        // Look for new beacons
        L.d(getApplicationContext(), TAG, "Looking for new Beacon Enters");
        for (String key : beaconInfoMap.keySet()) {

            BeaconInfo beaconInfo = beaconInfoMap.get(key);
            // Only beacons not already tracked produce an enter, so a beacon seen in consecutive
            // windows produces just one.
            if (!trackedBeacons.containsKey(key)) {
                L.d(getApplicationContext(), TAG, "Beacon Enter event - Requesting location before uploading.");

                CommonPayload eventPayload = CommonPayloadUtils.addBeaconEnterEventToPayload(basePayload, beaconInfo);
                String json = g.toJson(eventPayload);
                Intent locationIntent = new Intent(getApplicationContext(), LocationUpdateService.class);
                locationIntent.setAction(LocationUpdateService.ACTION_EVENT);
                locationIntent.putExtra(LocationUpdateService.INTENT_EXTRA_EVENT_PAYLOAD, json);
                locationIntent.putExtra(LocationUpdateService.INTENT_EXTRA_EVENT_TYPE, Event.CodeType.ENTER_BEACON.toString());
                // The enter payload and its type go to LocationUpdateService as extras rather than
                // into the work queue.
                startService(locationIntent);

                // The beacon is tracked as soon as the enter is handed off, with the current time
                // as its timestamp.
                BeaconTracker beaconTracker = new BeaconTracker();
                beaconTracker.setTimestamp(System.currentTimeMillis());
                beaconTracker.setBeaconInfo(beaconInfo);
                trackedBeacons.put(key, beaconTracker);
            }
        }

        // The updated tracker map is written back, so the next window, or a recreated service,
        // diffs against it.
        CacheManager.cacheBeaconList(getApplicationContext(), trackedBeacons);
        if (startService) {
            Intent uploadService = new Intent(getApplicationContext(), EventUploadService.class);
            startService(uploadService);
        }

        // Checked after each window, so disabling scanning takes effect once the current batch has
        // been handled.
        if (CacheManager.isBTScanningDisabled(getApplicationContext())) {
            stopSelf();
        }
    }

    private void filterOutNonMobiquityBeacons(Map<String, BeaconInfo> beaconInfoMap) {
        L.d(getApplicationContext(), TAG, "Filtering out non-Mobiquity Beacons...");
        Config config = CacheManager.getConfig(getApplicationContext());

        // Config UUIDs and beacon UUIDs are both upper-cased with Locale.US, which makes the match
        // case-insensitive whatever the device locale.
        List<String> uuidsToRangeFor = new ArrayList<>();

        List<BeaconRegion> beaconRegions = config.getBeaconRegions();
        if (beaconRegions != null) {
            for (BeaconRegion reg : beaconRegions) {
                uuidsToRangeFor.add(reg.getUuid().toUpperCase(Locale.US));
            }

            // Removal goes through the iterator so the map can shrink while it is walked.
            Iterator<String> iterator = beaconInfoMap.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                BeaconInfo beacon = beaconInfoMap.get(key);
                if (!uuidsToRangeFor.contains(beacon.getUuid().toUpperCase(Locale.US))) {
                    L.d(getApplicationContext(), TAG, "Removing " + beacon.getUuid().toUpperCase(Locale.US));
                    iterator.remove();
                }
            }
            L.d(getApplicationContext(), TAG, "Returning after filtering, now there's: " + beaconInfoMap.size() + " beacons found");
        } else {
            // Without regions nothing can be matched. The batch is emptied, so handleBeaconEvents
            // raises no enters and treats every tracked beacon as exited.
            L.e(getApplicationContext(), TAG, "Unable to compare beacons, no regions found in config.");
            // No beacon belongs to the config, so none is handled.
            beaconInfoMap.clear();
            // No regions in the config: start the MNManager service and stop this one.
            MNManager.getInstance(getApplicationContext()).startService();
            this.stopSelf();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Reset retries on connection.
        googleApiClientRetries = 0;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        L.e(getApplicationContext(), TAG, "Failed to connect to GoogleAPIClient. Error - " + connectionResult.getErrorCode() + ": " + connectionResult.getErrorMessage());
        // Google Play services problems prompt an upgrade broadcast; transient errors are retried up to 3 times.
        switch (connectionResult.getErrorCode()) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.RESOLUTION_REQUIRED:
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                Utils.sendGooglePlayServicesUpgradeBroadcast(getApplicationContext(), connectionResult.getErrorCode());
                break;
            case ConnectionResult.NETWORK_ERROR:
            case ConnectionResult.INTERNAL_ERROR:
            case ConnectionResult.CANCELED:
            case ConnectionResult.TIMEOUT:
            case ConnectionResult.INTERRUPTED:
                // The count rises on each transient failure and is reset only by onConnected.
                // Failures 1 to 3 each rebuild and reconnect the client, and a fourth without a
                // success in between leaves it unconnected.
                googleApiClientRetries++;
                if (googleApiClientRetries <= 3) {
                    // Rebuild / reconnect the client.
                    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                    mGoogleApiClient.connect();
                }
                break;
            // Other error codes are only logged.
            default:
                break;
        }
    }
}
