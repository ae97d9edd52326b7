/*
 * A stand-in for Google Maps' Marker, for this project's build and tests: a marker the stand-in
 * GoogleMap keeps and its MapView draws.
 */
package com.google.android.gms.maps.model;

import android.view.View;

public class Marker {

    private final MarkerOptions options;
    private final View mapView;
    private boolean visible = true;

    public Marker(MarkerOptions options, View mapView) {
        this.options = options;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    /** Shows this marker's info window again, the adapter asked for it afresh, as the real marker does. */
    public void showInfoWindow() {
        ((com.google.android.gms.maps.MapView) mapView).showInfoWindow(this);
    }
}
