/*
 * A stand-in for Google Play services' ConnectionResult, for this project's build and tests. The
 * stand-in client never fails to connect, so nothing builds one.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
