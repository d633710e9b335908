/*
 * Handles geofence transitions from the Google Play services location APIs and turns configured
 * geofences into platform registrations. On a transition, each triggering geofence except the
 * master one is sent as an enter or exit event on the cached common payload. An exit from the
 * master geofence re-registers it around the triggering location, and any exit also starts
 * SetupIntentService with that location. The other helpers build Geofence lists from config, wrap
 * them in a GeofencingRequest and supply the PendingIntent that routes transitions to
 * GeofenceIntentService, which the master re-registration reuses.
 */
package com.dratelin.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dratelin.cache.CacheManager;
import com.dratelin.model.Config;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.Event;
import com.dratelin.services.GeofenceIntentService;
import com.dratelin.services.SetupIntentService;

import java.util.ArrayList;
import java.util.List;

public class GeofenceUtils {
    private static final String TAG = GeofenceUtils.class.getSimpleName();

    /**
     * Uses the location that triggered the transition, as carried in the event itself.
     */
    public static void sendGeofenceEventsWithLocation(final Context context, GeofencingEvent
            geofencingEvent) {
        sendGeofenceEvents(context, geofencingEvent.getTriggeringLocation(), geofencingEvent);
    }

    /**
     * One cached payload is shared across the loop; each sendGeofenceEvent call overwrites its
     * event before sending, so every send carries only its own geofence.
     */
    private static void sendGeofenceEvents(final Context context, Location lastLocation,
                                           GeofencingEvent lastEvent) {
        List<Geofence> triggeringGeofences = lastEvent.getTriggeringGeofences();
        CommonPayload commonPayload = CacheManager.getCommonPayload(context);
        for (Geofence geofence : triggeringGeofences) {
            // The master geofence id is matched ignoring case.
            if (!geofence.getRequestId().equalsIgnoreCase(SetupIntentService.MASTER_GEOFENCE_ID)) {
                Event.CodeType event;
                // Any transition other than enter, such as exit or dwell, is reported as
                // EXIT_GEOFENCE.
                if (lastEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    event = Event.CodeType.ENTER_GEOFENCE;
                } else {
                    event = Event.CodeType.EXIT_GEOFENCE;
                }
                sendGeofenceEvent(context, commonPayload, geofence, event, lastLocation);
            } else {
                // Leaving the master geofence recreates it centred on the triggering location with
                // the cached radius; enter transitions on the master are ignored.
                if (lastEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    List<Geofence> mGeofenceList = new ArrayList<>();
                    Geofence.Builder mGeofenceBuilder = new Geofence.Builder();
                    // add master geofence
                    mGeofenceList.add(mGeofenceBuilder.setRequestId(SetupIntentService.MASTER_GEOFENCE_ID)
                            .setCircularRegion(lastLocation.getLatitude(), lastLocation
                                    .getLongitude(), CacheManager.getGeofenceRadius(context))
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence
                                    .GEOFENCE_TRANSITION_EXIT)
                            .build());

                    GeofencingRequest mGeofencingRequest = getGeofencingRequest(mGeofenceList);
                    PendingIntent mGeofencePendingIntent = getGeofencePendingIntent(context);

                    // The master is re-added only with fine location permission and an already
                    // connected client; otherwise it is silently not registered.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission
                            .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        final GoogleApiClient mGoogleApiClient = Utils.getConnectedLocationClient
                                (context);

                        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                            // The request uses the PendingIntent from getGeofencePendingIntent;
                            // the asynchronous result is only logged.
                            PendingResult<Status> statusPendingResult =
                                    LocationServices.GeofencingApi.addGeofences(mGoogleApiClient,
                                            mGeofencingRequest, mGeofencePendingIntent);
                            statusPendingResult.setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (status.isSuccess()) {
                                        L.i(context, TAG, "Successfully registered geofences. " +
                                                ((status.getStatusMessage() != null) ?
                                                        status.getStatusMessage() : ""));
                                    } else {
                                        L.e(context, TAG, "Registering geofence failed: " +
                                                status.getStatusMessage() + " : " + status
                                                .getStatusCode());
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        // Checked once after the loop, so any exit, master or not, starts SetupIntentService with
        // the triggering location as an extra.
        if (lastEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Intent setupIntent = new Intent(context, SetupIntentService.class);
            setupIntent.putExtra(SetupIntentService.INTENT_EXTRA_LOCATION, lastLocation);
            context.startService(setupIntent);
        }
    }

    /**
     * The event must be set before the location call, because addDeviceLocationToEventPayload
     * writes into the current event's values; a null location just leaves the location off.
     */
    public static void sendGeofenceEvent(Context applicationContext, CommonPayload commonPayload,
                                         Geofence geofence, Event.CodeType eventType, Location
                                                 location) {
        Event event = new Event();
        event.setCode(eventType.toString());
        Event.EventValues eventValues = new Event.EventValues();
        eventValues.setGeofence(geofence.getRequestId());
        event.setValue(eventValues);
        commonPayload.setEvent(event);
        Utils.sendEvent(applicationContext, eventType,
                CommonPayloadUtils.addDeviceLocationToEventPayload(commonPayload, location));
    }

    /**
     * Returns null for a null or empty config list; otherwise the list can be empty, since entries
     * missing coordinates, id or radius, the master geofence and entries rejected by
     * Geofence.Builder are skipped.
     */
    public static List<Geofence> getAndroidGeofences(Context context,
                                                     List<Config.GeoFence> configGeofences) {
        List<Geofence> geofenceList = null;
        if (configGeofences != null && !configGeofences.isEmpty()) {
            geofenceList = new ArrayList<>();
            for (Config.GeoFence fence : configGeofences) {
                Config.GeoFenceCoordinate gfc = fence.getGeo();
                if (gfc != null && gfc.getLat() != null && gfc.getLng() != null
                        && fence.getId() != null && fence.getRadius() != null) {
                    try {
                        if (!fence.getId().equals(SetupIntentService.MASTER_GEOFENCE_ID)) {
                            // intValue truncates the radius to whole metres, e.g. 120.9 becomes
                            // 120; each fence never expires and reports both enter and exit.
                            geofenceList.add(new Geofence.Builder()
                                .setRequestId(fence.getId())
                                .setCircularRegion(gfc.getLat().doubleValue(), gfc.getLng().doubleValue(),
                                        fence.getRadius().intValue())
                                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(
                                            Geofence.GEOFENCE_TRANSITION_ENTER | Geofence
                                                    .GEOFENCE_TRANSITION_EXIT
                                    ).build());
                        }
                    } catch (IllegalArgumentException iae) {
                        // skip geofences with invalid parameters
                    }
                }
            }
        }
        return geofenceList;
    }

    /**
     * Returns null for a null or empty list; with INITIAL_TRIGGER_ENTER, a geofence the device is
     * already inside fires an enter transition right after it is added.
     */
    public static GeofencingRequest getGeofencingRequest(List<Geofence> geofenceList) {
        GeofencingRequest mGeofencingRequest = null;
        if (geofenceList != null && !geofenceList.isEmpty()) {
            GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder();
            geofencingRequestBuilder.setInitialTrigger(GeofencingRequest
                    .INITIAL_TRIGGER_ENTER).addGeofences(geofenceList);
            mGeofencingRequest = geofencingRequestBuilder.build();
        }
        return mGeofencingRequest;
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT makes repeated calls return one matching
     * PendingIntent, with its extras updated, rather than a new one each time.
     */
    public static PendingIntent getGeofencePendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        return PendingIntent.getService(context, 999, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
