/*
 * A stand-in for Google Maps' BitmapDescriptorFactory, for this project's build and tests.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static final float HUE_ROSE = 330f;

    /**
     * Private here; the real factory exposes HUE_RED as public.
     */
    private static final float HUE_RED = 0f;

    public static BitmapDescriptor defaultMarker() {
        return defaultMarker(HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, HUE_RED);
    }
}
