// Stand-in for Google Play services' LocationSettingsStates (stubs/): read from Android's
// LocationManager, a provider being present when the device has it and usable when it is enabled.
package com.google.android.gms.location;

public class LocationSettingsStates {

    /**
     * No Bluetooth LE states are kept, unlike Play services' class.
     */
    private final boolean gpsPresent;
    private final boolean gpsUsable;
    private final boolean networkPresent;
    private final boolean networkUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent, boolean networkUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
    }

    public boolean isLocationPresent() {
        return gpsPresent || networkPresent;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationPresent() {
        return networkPresent;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }
}
