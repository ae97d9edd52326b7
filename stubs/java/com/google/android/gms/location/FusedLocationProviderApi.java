/*
 * A stand-in for Google Play services' fused location provider, for this project's build and
 * tests: the last known location is the newest one the platform's LocationManager holds.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /** The newest fix of the enabled providers, or null when none is known. Needs a location permission. */
    public Location getLastLocation(GoogleApiClient client) {
        // Connection is not checked here; the real call throws unless the client is connected.
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
