// Stand-in for Google Play services' GeofencingEvent (stubs/): reads what
// LocationServices.GeofencingApi put into the PendingIntent it sent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.transition";
    static final String EXTRA_IDS = "com.google.android.gms.location.ids";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.location";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /**
     * An intent that carries no transition is an error.
     */
    public boolean hasError() {
        return getErrorCode() != 0;
    }

    public int getErrorCode() {
        // Here no error is 0 and any intent without a transition counts as an error, while Play
        // services' getErrorCode gives -1 when there is no error.
        return intent.hasExtra(EXTRA_TRANSITION) ? 0 : 1000;
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids != null) {
            for (final String id : ids) {
                geofences.add(new Geofence() {
                    @Override
                    public String getRequestId() {
                        return id;
                    }
                });
            }
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
