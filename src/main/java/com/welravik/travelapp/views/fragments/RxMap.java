/*
 * Splits the gps extra at its first comma into two doubles, e.g. "51.5,-0.12" gives latitude 51.5
 * and longitude -0.12, and adds an RxMapFragment with that point as the whole content view.
 */
package com.welravik.travelapp.views.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Full-screen map of one point, given as the extra "gps" ("lat,lng"). It holds an RxMapFragment
 * in show mode; back closes it.
 */
public class RxMap extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a recreate the fragment manager restores the fragment
        // itself, and adding again would stack a second map.
        if (savedInstanceState == null) {
            String gps = getIntent().getStringExtra("gps");
            int index = gps.indexOf(",");
            RxMapFragment fragment = new RxMapFragment();
            fragment.setLatLng(Double.parseDouble(gps.substring(0, index)), Double.parseDouble(gps.substring(index + 1)));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
