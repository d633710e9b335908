/*
 * Parcelable pair of id and UUID with getters only; its fields are filled either by Gson when
 * Config is parsed or by CREATOR when the object is unparcelled.
 */
package com.dratelin.model.beacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A configured beacon region: its id names the monitored region, its UUID matches the beacons.
 */
public class BeaconRegion implements Parcelable {

    private String id;
    private String uuid;

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, id then uuid, must match the reads in createFromParcel, because Parcel
        // values are read back by position.
        dest.writeString(id);
        dest.writeString(uuid);
    }

    public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel source) {
            BeaconRegion region = new BeaconRegion();
            region.id = source.readString();
            region.uuid = source.readString();
            return region;
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };
}
