/*
 * A stand-in for Facebook's FacebookException, for this project's build and tests.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
