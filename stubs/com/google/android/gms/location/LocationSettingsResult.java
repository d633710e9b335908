// Stand-in for Google Play services' LocationSettingsResult (stubs/).
package com.google.android.gms.location;

public class LocationSettingsResult {

    private final LocationSettingsStates states;

    LocationSettingsResult(LocationSettingsStates states) {
        this.states = states;
    }

    /**
     * Carries no Status, unlike Play services' result, which has getStatus().
     */
    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
