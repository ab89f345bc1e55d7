/*
 * Stand-in for Google Play services' fused location API, which runs as a separate program on a
 * device and cannot run here. Only the members the tracking services call; fixes come from the
 * platform's LocationManager (under Robolectric, from ShadowLocationManager).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
