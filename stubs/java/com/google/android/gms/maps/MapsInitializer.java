/*
 * A stand-in for Google Maps' MapsInitializer, for this project's build and tests: the stand-in
 * map needs no set-up, so this does nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
