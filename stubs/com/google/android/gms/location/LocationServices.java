// Stand-in for Google Play services' LocationServices (stubs/): fused locations and the settings
// states come from Android's LocationManager; the geofencing API keeps the registered fences and,
// when the device is reported at a location (reportDeviceLocation, the device's part), sends each
// fence's PendingIntent for the fences entered or left.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {

    public static final Api<Api.ApiOptions> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {

        /**
         * The newest last known fix of the device's providers, or null. The client must be
         * connected.
         */
        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            Location best = null;
            LocationManager manager = locationManager(client);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        /**
         * Hands the last known fix to the listener at once, then each new fix of the provider that
         * the priority selects, up to the request's number of updates.
         */
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                           final LocationListener listener) {
            // Only the priority picks the source here: GPS for high accuracy and the network
            // provider otherwise. Play services' fused provider combines sources.
            final String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            final Location last = getLastLocation(client);
            final Handler handler = new Handler(Looper.getMainLooper());
            if (last != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocationChanged(last);
                    }
                });
                if (request.numUpdates <= 1) {
                    return;
                }
            }
            final LocationManager manager = locationManager(client);
            manager.requestLocationUpdates(provider, 0, 0, new android.location.LocationListener() {
                private int updates = last == null ? 0 : 1;

                @Override
                public void onLocationChanged(Location location) {
                    if (++updates >= request.numUpdates) {
                        manager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        }
    }

    public static class SettingsApi {

        /**
         * The request is ignored, and only the states are filled in, with no Status. Play services
         * weighs the request's needs and can return a status asking for a resolution.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            List<String> providers = manager.getAllProviders();
            return new PendingResult<>(new LocationSettingsResult(new LocationSettingsStates(
                    providers.contains(LocationManager.GPS_PROVIDER),
                    manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                    providers.contains(LocationManager.NETWORK_PROVIDER),
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))));
        }
    }

    public static class GeofencingApi {

        private final Map<String, Registration> fences = new LinkedHashMap<>();
        private Location deviceLocation;
        private Context context;

        public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                               PendingIntent pendingIntent) {
            context = client.getContext();
            // Transition types and expiration are ignored, so every fence reports both entry and
            // exit and never expires. Of the initial trigger, only INITIAL_TRIGGER_ENTER is
            // honoured, while Play services also has exit and dwell triggers.
            for (Geofence geofence : request.geofences) {
                fences.put(geofence.getRequestId(), new Registration((Geofence.Circle) geofence, pendingIntent,
                        (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0));
            }
            if (deviceLocation != null) {
                reportDeviceLocation(deviceLocation);
            }
            return new PendingResult<>(new Status(0, null));
        }

        public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
            for (String id : requestIds) {
                fences.remove(id);
            }
            return new PendingResult<>(new Status(0, null));
        }

        /**
         * The ids of the fences registered now.
         */
        public synchronized List<String> getRegisteredIds() {
            return new ArrayList<>(fences.keySet());
        }

        /**
         * The device's part: the device is at this location. Fences whose side of their border
         * changed get their PendingIntent sent, one intent per PendingIntent and transition.
         */
        public synchronized void reportDeviceLocation(Location location) {
            deviceLocation = location;
            Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
            Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
            for (Registration registration : fences.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        registration.fence.latitude, registration.fence.longitude, distance);
                boolean inside = distance[0] <= registration.fence.radius;
                Boolean before = registration.inside;
                registration.inside = inside;
                if (before == null ? inside && registration.triggerOnEnter : before != inside) {
                    Map<PendingIntent, ArrayList<String>> target = inside ? entered : exited;
                    if (!target.containsKey(registration.pendingIntent)) {
                        target.put(registration.pendingIntent, new ArrayList<String>());
                    }
                    target.get(registration.pendingIntent).add(registration.fence.requestId);
                }
            }
            send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
            send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
        }

        private void send(Map<PendingIntent, ArrayList<String>> transitions, int transition, Location location) {
            for (Map.Entry<PendingIntent, ArrayList<String>> entry : transitions.entrySet()) {
                Intent fillIn = new Intent();
                fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
                fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, entry.getValue());
                fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    entry.getKey().send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }

        private static class Registration {
            final Geofence.Circle fence;
            final PendingIntent pendingIntent;
            final boolean triggerOnEnter;
            Boolean inside;

            Registration(Geofence.Circle fence, PendingIntent pendingIntent, boolean triggerOnEnter) {
                this.fence = fence;
                this.pendingIntent = pendingIntent;
                this.triggerOnEnter = triggerOnEnter;
            }
        }
    }
}
