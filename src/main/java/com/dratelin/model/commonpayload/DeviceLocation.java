package com.dratelin.model.commonpayload;

import com.google.gson.annotations.SerializedName;
import com.dratelin.utils.Utils;

public class DeviceLocation {

    @SuppressWarnings("CanBeFinal")
    private double lat;
    @SuppressWarnings("CanBeFinal")
    @SerializedName("long")
    private double lng;
    private float acc;

    public DeviceLocation() {
    }

    public double getLat() {
        return lat;
    }

    /**
     * Will be saved as a double with 6 fractional digits
     * @param lat
     */
    public void setLat(double lat) {
        // Gson deserialization writes the fields directly, so only values set through these
        // setters go through Utils.round.
        this.lat = Utils.round(lat, 6);
    }

    public double getLng() {
        return lng;
    }

    /**
     * Will be saved as a double with 6 fractional digits
     */
    public void setLng(double lng) {
        this.lng = Utils.round(lng, 6);
    }

    public float getAcc() {
        return acc;
    }

    public void setAcc(float acc) {
        this.acc = acc;
    }
}
