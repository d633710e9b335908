/*
 * Carries one location signal made of a beacon, a venue and a list of nearby POIs, and lets it
 * cross process or component boundaries through Android's Parcelable mechanism. The nested Beacon
 * and Proximity types are also Parcelable. writeToParcel nests them, and the Parcel constructors
 * read them back using each type's class loader or CREATOR. beaconLocationSignalFromBeaconInfo
 * builds a signal from scanner data and fills only the beacon part.
 */
package com.dratelin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratelin.model.beacon.BeaconInfo;
import com.dratelin.model.beacon.BeaconRegion;
import com.dratelin.model.campaign.Location;

import java.util.List;

/**
 * Location signal holding beacon, venue and nearby POI data.
 */

public class BeaconLocationSignal implements Parcelable {

    private Beacon beacon;
    /**
     * Any of these may be null; writeParcelable accepts null, and the read side then returns null
     * for that field.
     */
    private Location.Venue venue;
    private List<Location.NearPOI> nearPOIs;


    public BeaconLocationSignal() {
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    public Location.Venue getVenue() {
        return venue;
    }

    public void setVenue(Location.Venue venue) {
        this.venue = venue;
    }

    public List<Location.NearPOI> getNearPOIs() {
        return nearPOIs;
    }

    public void setNearPOIs(List<Location.NearPOI> nearPOIs) {
        this.nearPOIs = nearPOIs;
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order beacon, venue, POIs. The Parcel constructor must read
        // them in exactly this order, since a Parcel has no field names and a mismatch misreads
        // every value after it.
        dest.writeParcelable(this.beacon, flags);
        dest.writeParcelable(this.venue, flags);
        dest.writeTypedList(this.nearPOIs);
    }

    protected BeaconLocationSignal(Parcel in) {
        this.beacon = in.readParcelable(Beacon.class.getClassLoader());
        this.venue = in.readParcelable(Location.Venue.class.getClassLoader());
        this.nearPOIs = in.createTypedArrayList(Location.NearPOI.CREATOR);
    }

    /**
     * Parcel uses this to rebuild instances; newArray only allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<BeaconLocationSignal> CREATOR = new Parcelable.Creator<BeaconLocationSignal>() {
        @Override
        public BeaconLocationSignal createFromParcel(Parcel source) {
            return new BeaconLocationSignal(source);
        }

        @Override
        public BeaconLocationSignal[] newArray(int size) {
            return new BeaconLocationSignal[size];
        }
    };

    /**
     * Create a new BeaconLocationSignal that only contains beacon data
     *
     * @param beaconInfo BeaconInfo object that has beacon location data
     * @return A new BeaconLocationSignal that contains beacon data
     */
    public static BeaconLocationSignal beaconLocationSignalFromBeaconInfo(BeaconInfo beaconInfo) {
        // Only uuid and proximity are set; venue, nearPOIs and the beacon's region stay null. The
        // proximity is a new object holding copies of accuracy and calpow, not a reference to the
        // object inside beaconInfo.
        BeaconLocationSignal beaconLocationSignal = new BeaconLocationSignal();
        Beacon beacon = new Beacon();
        beacon.setUuid(beaconInfo.getUuid());
        Proximity proximity = new Proximity();
        proximity.setAccuracy(beaconInfo.getProximity().getAccuracy());
        proximity.setCalpow(beaconInfo.getProximity().getCalpow());
        // Takes only the last RSSI reading of the list, e.g. readings [-70, -65, -80] give -80.
        // The list must be non-empty: with size 0 the index is -1 and get throws.
        proximity.setRssi(beaconInfo.getProximity().getRssi().get(beaconInfo.getProximity().getRssi().size() - 1));
        beacon.setProximity(proximity);
        beaconLocationSignal.setBeacon(beacon);
        return beaconLocationSignal;
    }


    /**
     * Class to hold all beacon information
     */
    public static class Beacon implements Parcelable {
        /**
         * beaconRegion is carried through the parcel but is set only through setBeaconRegion; the
         * factory above leaves it null.
         */
        private String uuid;
        private Proximity proximity;
        private BeaconRegion beaconRegion;

        /**
         * Reads uuid, proximity and region in the same order that writeToParcel writes them.
         */
        protected Beacon(Parcel in) {
            this.uuid = in.readString();
            this.proximity = in.readParcelable(Proximity.class.getClassLoader());
            this.beaconRegion = in.readParcelable(BeaconRegion.class.getClassLoader());
        }

        public Beacon() {
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public Proximity getProximity() {
            return proximity;
        }

        public void setProximity(Proximity proximity) {
            this.proximity = proximity;
        }

        public BeaconRegion getBeaconRegion() {
            return beaconRegion;
        }

        public void setBeaconRegion(BeaconRegion beaconRegion) {
            this.beaconRegion = beaconRegion;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.uuid);
            dest.writeParcelable(this.proximity, flags);
            dest.writeParcelable(this.beaconRegion, flags);
        }


        public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
            @Override
            public Beacon createFromParcel(Parcel source) {
                return new Beacon(source);
            }

            @Override
            public Beacon[] newArray(int size) {
                return new Beacon[size];
            }
        };
    }

    /**
     * Class to hold proximity information
     */
    public static class Proximity implements Parcelable {
        private int calpow;
        private double accuracy;
        private int rssi;

        public Proximity() {
        }

        /**
         * Copy constructor: copies the three primitive fields, so later changes to either object
         * do not affect the other.
         */
        public Proximity(Proximity proximity) {
            this.calpow = proximity.getCalpow();
            this.accuracy = proximity.getAccuracy();
            this.rssi = proximity.getRssi();
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public int getCalpow() {
            return calpow;
        }

        public void setCalpow(int calpow) {
            this.calpow = calpow;
        }

        public double getAccuracy() {
            return accuracy;
        }

        public void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order calpow, accuracy, rssi must match the Parcel constructor below. The int,
            // double, int types must also stay in step, because readInt and readDouble each
            // consume their own fixed-size slot.
            dest.writeInt(this.calpow);
            dest.writeDouble(this.accuracy);
            dest.writeInt(this.rssi);
        }

        protected Proximity(Parcel in) {
            this.calpow = in.readInt();
            this.accuracy = in.readDouble();
            this.rssi = in.readInt();
        }

        public static final Parcelable.Creator<Proximity> CREATOR = new Parcelable.Creator<Proximity>() {
            @Override
            public Proximity createFromParcel(Parcel source) {
                return new Proximity(source);
            }

            @Override
            public Proximity[] newArray(int size) {
                return new Proximity[size];
            }
        };
    }
}
