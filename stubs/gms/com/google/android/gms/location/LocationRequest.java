/*
 * Stand-in for Google Play services' location request (see LocationServices): it builds the
 * platform's request, whose quality constants have the same values as Priority's.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    final android.location.LocationRequest platformRequest;

    private LocationRequest(android.location.LocationRequest platformRequest) {
        this.platformRequest = platformRequest;
    }

    public static final class Builder {

        private final android.location.LocationRequest.Builder builder;

        public Builder(long intervalMillis) {
            builder = new android.location.LocationRequest.Builder(intervalMillis);
        }

        public Builder setPriority(int priority) {
            // Priority.PRIORITY_PASSIVE (105) has no platform quality, so setQuality rejects it
            // with IllegalArgumentException here, unlike Play services, which accepts it.
            builder.setQuality(priority);
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            builder.setMinUpdateIntervalMillis(minUpdateIntervalMillis);
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
            builder.setMinUpdateDistanceMeters(minUpdateDistanceMeters);
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(builder.build());
        }
    }
}
