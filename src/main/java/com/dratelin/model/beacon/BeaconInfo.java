/*
 * Parcelable record of one beacon's identity (UUID, major, minor), an optional battery level and
 * optional Proximity readings. writeToParcel and CREATOR must handle the fields in exactly the
 * same order, because a Parcel is read back by position, so adding a field means changing both.
 */
package com.dratelin.model.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One beacon's readings over a ranging window.
 */
public class BeaconInfo implements Parcelable {

    private String uuid;
    private int major;
    private int minor;
    /**
     * Boxed and only settable, so it may stay null; writeValue and readValue carry that null
     * through the parcel.
     */
    private Long batteryLevel;
    private Proximity proximity;

    public BeaconInfo() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setBatteryLevel(Long batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Proximity getProximity() {
        return proximity;
    }

    public void setProximity(Proximity proximity) {
        this.proximity = proximity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeValue(batteryLevel);
        // Presence flag: 0 means no Proximity follows, so the reader skips the list, the double
        // and the int; 1 means all three follow in this order.
        dest.writeInt(proximity == null ? 0 : 1);
        if (proximity != null) {
            dest.writeList(proximity.rssi);
            dest.writeDouble(proximity.accuracy);
            dest.writeInt(proximity.calpow);
        }
    }

    public static final Parcelable.Creator<BeaconInfo> CREATOR = new Parcelable.Creator<BeaconInfo>() {
        @Override
        public BeaconInfo createFromParcel(Parcel source) {
            BeaconInfo info = new BeaconInfo();
            info.uuid = source.readString();
            info.major = source.readInt();
            info.minor = source.readInt();
            info.batteryLevel = (Long) source.readValue(Long.class.getClassLoader());
            if (source.readInt() == 1) {
                info.proximity = new Proximity();
                // readList appends into the list the new Proximity has already created, so a
                // parcel holding readings [-60, -62] yields exactly those two entries.
                source.readList(info.proximity.rssi, Integer.class.getClassLoader());
                info.proximity.accuracy = source.readDouble();
                info.proximity.calpow = source.readInt();
            }
            return info;
        }

        @Override
        public BeaconInfo[] newArray(int size) {
            return new BeaconInfo[size];
        }
    };

    /**
     * RSSI readings accumulate over the window; accuracy and calibrated power keep the latest.
     */
    public static class Proximity {
        /**
         * Starts empty rather than null so addRssiMeasurement and the parcel reader can append
         * without a check.
         */
        private List<Integer> rssi = new ArrayList<>();
        private double accuracy;
        private int calpow;

        public Proximity() {
        }

        /**
         * Each call appends; nothing here clears or caps the list, so a window with ten readings
         * keeps all ten.
         */
        public void addRssiMeasurement(int measurement) {
            rssi.add(measurement);
        }

        public List<Integer> getRssi() {
            return rssi;
        }

        public double getAccuracy() {
            return accuracy;
        }

        public void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }

        public int getCalpow() {
            return calpow;
        }

        public void setCalpow(int calpow) {
            this.calpow = calpow;
        }
    }
}
