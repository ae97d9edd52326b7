package com.welravik.travelapp.views.activities;

/**
 * Only the type of an unused field in RatingFragment; nothing creates or calls it.
 */
public class BlurDrawable {
}
