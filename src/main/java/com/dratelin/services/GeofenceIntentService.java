/*
 * Receives geofencing intents on the IntentService worker thread and passes enter and exit
 * transitions, with the whole event, to GeofenceUtils. Errors and any other transition are only
 * logged.
 */
package com.dratelin.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dratelin.exceptions.UncaughtExceptionHandler;
import com.dratelin.utils.GeofenceUtils;
import com.dratelin.utils.L;

public class GeofenceIntentService extends IntentService {
    private static final String TAG = GeofenceIntentService.class.getSimpleName();
    /**
     * The name is used for this IntentService's worker thread.
     */
    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set on the worker thread for each intent, so an uncaught exception while handling a
        // geofence reaches the app's own handler.
        Thread.currentThread().setUncaughtExceptionHandler(
                new UncaughtExceptionHandler(getApplicationContext()));

        // A null intent carries no event and is ignored.
        if(intent == null) {
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // For an error event only the error code is logged; no transition is read.
        if (geofencingEvent.hasError()) {
            L.e(getApplicationContext(), TAG, "Geofence Error Code: " + geofencingEvent.getErrorCode());
        } else {
            // Get the Transition that was triggered.
            int transition = geofencingEvent.getGeofenceTransition();
            // Test that the reported transition was one of the transitions we are interested in.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                L.i(getApplicationContext(), TAG, "Geofence transition " + ((transition == Geofence.GEOFENCE_TRANSITION_ENTER) ? "enter" : "exit"));
                // The whole GeofencingEvent is passed on, so GeofenceUtils receives the triggering
                // geofences and location as well as the transition.
                GeofenceUtils.sendGeofenceEventsWithLocation(getApplicationContext(), geofencingEvent);
            } else {
                // Log the error.
                L.e(getApplicationContext(), TAG, "Invalid transition: " + transition);
            }
        }
    }
}
