/*
 * A stand-in for Crashlytics, for this project's build and tests: reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
