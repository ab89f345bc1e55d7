/*
 * Stand-in for Google Play services' fused location client (see LocationServices): it asks the
 * platform's GPS provider for updates with the request's interval, quality and minimum distance
 * and hands each fix to the callback, on the given looper, as a LocationResult.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns nothing here, unlike Play services, which returns a Task that completes once the
     * request is registered; removeLocationUpdates likewise returns no Task.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.platformRequest,
                new Handler(looper)::post, listener);
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
