/*
 * Mutable pair of a BeaconInfo and a long timestamp with no logic of its own; the timestamp has a
 * setter but no getter here.
 */
package com.dratelin.model.beacon;

/**
 * A beacon seen in an earlier ranging window, and when it was first seen.
 */
public class BeaconTracker {

    private long timestamp;
    private BeaconInfo beaconInfo;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public BeaconInfo getBeaconInfo() {
        return beaconInfo;
    }

    public void setBeaconInfo(BeaconInfo beaconInfo) {
        this.beaconInfo = beaconInfo;
    }
}
