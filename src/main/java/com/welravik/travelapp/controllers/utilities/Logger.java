/*
 * Logs through android.util.Log; the methods that take a tag use the caller's tag, while
 * e(Throwable) logs under one fixed tag together with the stack trace.
 */
package com.welravik.travelapp.controllers.utilities;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. A null message is logged as "null", since Log rejects it.
 */
public class Logger {

    private static final String TAG = "TravelApp";

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
