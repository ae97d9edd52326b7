/*
 * A stand-in for Appsee analytics, for this project's build and tests: records nothing.
 */
package com.appsee;

public class Appsee {

    public static void start(String apiKey) {
    }
}
