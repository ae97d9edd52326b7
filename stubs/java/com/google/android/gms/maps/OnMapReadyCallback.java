/*
 * A stand-in for Google Maps' OnMapReadyCallback, for this project's build and tests.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
