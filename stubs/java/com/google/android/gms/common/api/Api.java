/*
 * A stand-in for Google Play services' Api token, for this project's build and tests.
 */
package com.google.android.gms.common.api;

public final class Api {
}
