/*
 * Gson-mapped location part of Info: one Venue and a list of NearPOI, both built on the abstract
 * Place, which holds id and name and writes them to a Parcel. Each concrete subclass supplies its
 * own CREATOR, which creates the right instance and lets Place.read fill the shared fields, so the
 * parcelling logic lives in one place.
 */
package com.dratelin.model.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The venue of a beacon or geofence and the points of interest near it.
 */
public class Location {

    private Venue venue;
    private List<NearPOI> nearPOIs;

    public Venue getVenue() {
        return venue;
    }

    public List<NearPOI> getNearPOIs() {
        return nearPOIs;
    }

    public static class Venue extends Place {
        /**
         * Android looks up a static CREATOR on the concrete class, so each Place subclass declares
         * its own instead of sharing one.
         */
        public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
            @Override
            public Venue createFromParcel(Parcel source) {
                return read(new Venue(), source);
            }

            @Override
            public Venue[] newArray(int size) {
                return new Venue[size];
            }
        };
    }

    public static class NearPOI extends Place {
        public static final Parcelable.Creator<NearPOI> CREATOR = new Parcelable.Creator<NearPOI>() {
            @Override
            public NearPOI createFromParcel(Parcel source) {
                return read(new NearPOI(), source);
            }

            @Override
            public NearPOI[] newArray(int size) {
                return new NearPOI[size];
            }
        };
    }

    /**
     * What a venue and a point of interest share: an id and a name.
     */
    abstract static class Place implements Parcelable {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
        }

        static <T extends Place> T read(T place, Parcel source) {
            // Assigned to a Place variable because the private fields of Place cannot be reached
            // through the type variable T; the same object is returned with its static type T.
            Place read = place;
            read.id = source.readString();
            read.name = source.readString();
            return place;
        }
    }
}
