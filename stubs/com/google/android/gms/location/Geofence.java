// Stand-in for Google Play services' Geofence (stubs/): a circle with an id.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * Ignored, and build() needs neither this nor setTransitionTypes, while Play services'
         * build() throws without them; fences here never expire and report both entry and exit.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Geofence build() {
            if (requestId == null || radius <= 0) {
                throw new IllegalArgumentException("A geofence needs a request id and a positive radius");
            }
            return new Circle(requestId, latitude, longitude, radius);
        }
    }

    final class Circle implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;

        Circle(String requestId, double latitude, double longitude, float radius) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
