/*
 * A stand-in for VolleyPlus's VolleyError, for this project's build and tests: wraps the error of
 * the served plain Volley.
 */
package com.android.volley.error;

public class VolleyError extends com.android.volley.VolleyError {

    public VolleyError(com.android.volley.VolleyError cause) {
        super(cause.getMessage(), cause);
    }
}
