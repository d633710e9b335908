/*
 * Plain holder that Gson fills from the /v2/config response body; SetupIntentService caches it,
 * reads its app settings map and turns its geofence list and their nested coordinates into
 * registered fences.
 */
package com.dratelin.model;

import com.dratelin.model.beacon.BeaconRegion;

import java.util.List;
import java.util.Map;

/**
 * SDK configuration as served by /v2/config and cached by CacheManager.
 */
public class Config {

    /**
     * Null, not empty, when the response has no such key, since Gson leaves absent fields at their
     * default.
     */
    private List<BeaconRegion> beaconRegions;
    private List<GeoFence> geofences;
    /**
     * Keyed by the AppSettingConstants names; numbers and booleans arrive as their text.
     */
    private Map<String, String> appSettings;

    public List<BeaconRegion> getBeaconRegions() {
        return beaconRegions;
    }

    public List<GeoFence> getGeofences() {
        return geofences;
    }

    public Map<String, String> getAppSettings() {
        return appSettings;
    }

    public static class GeoFence {
        private String id;
        /**
         * Boxed, like lat and lng below, so a missing radius or coordinate stays null instead of
         * reading as 0.
         */
        private Double radius;
        private GeoFenceCoordinate geo;

        public String getId() {
            return id;
        }

        public Double getRadius() {
            return radius;
        }

        public GeoFenceCoordinate getGeo() {
            return geo;
        }
    }

    public static class GeoFenceCoordinate {
        private Double lat;
        private Double lng;

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }
    }
}
