/*
 * A stand-in for Fabric, for this project's build and tests: starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Takes any objects and returns void, unlike Fabric's with, which takes Kits and returns the
     * Fabric.
     */
    public static void with(Context context, Object... kits) {
    }
}
