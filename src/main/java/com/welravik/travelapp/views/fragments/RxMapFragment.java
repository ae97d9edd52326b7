/*
 * onCreateView picks the mode from latLng, sets up the MapView and asks for the map; onMapReady
 * then either marks the fixed point or starts listening for taps. Each tap replaces the marker and
 * enables the button, whose click takes a map snapshot; only when the snapshot is ready does the
 * fragment pop itself and emit the point and then the bitmap, each followed by completion. The
 * MapView's lifecycle calls are forwarded from the fragment's own, as the map view requires.
 */
package com.welravik.travelapp.views.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welravik.travelapp.R;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * A map in two modes. After setLatLng it only shows that point. Otherwise the user taps a point
 * and confirms: the fragment pops itself, then the point is emitted on getLocationSubscriber and a
 * snapshot of the map on getBitmapBehaviorSubject. Subscribe before it is added.
 */
public class RxMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    private MapView mMapView;
    private GoogleMap googleMap;
    private Button selectBt;
    // The point shown; null means pick mode
    private LatLng latLng;
    // The point picked so far
    private LatLng picked;
    /**
     * A PublishSubject delivers the point only to subscribers present when it is sent; later ones
     * receive just the completion.
     */
    private final PublishSubject<LatLng> locationSubject = PublishSubject.create();
    /**
     * A BehaviorSubject replays its latest value to new subscribers while open; once completed,
     * late subscribers receive only the completion.
     */
    private final BehaviorSubject<Bitmap> bitmapSubject = BehaviorSubject.create();

    public Observable<LatLng> getLocationSubscriber() {
        return locationSubject;
    }

    public BehaviorSubject<Bitmap> getBitmapBehaviorSubject() {
        return bitmapSubject;
    }

    /**
     * Call before the view is created: onCreateView and onMapReady read latLng to choose the mode.
     */
    public void setLatLng(double latitude, double longitude) {
        setLatLng(new LatLng(latitude, longitude));
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rx_map, container, false);

        selectBt = (Button) view.findViewById(R.id.rxMap_select_bt);
        // Show mode hides the button, so sendPoint can only run in pick mode.
        selectBt.setVisibility(latLng == null ? View.VISIBLE : View.GONE);
        // Stays disabled until a point is picked.
        selectBt.setEnabled(false);
        selectBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPoint();
            }
        });

        mMapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView needs its onCreate, with the saved state, before getMapAsync.
        mMapView.onCreate(savedInstanceState);
        // Initialized here so BitmapDescriptorFactory can be used when onMapReady builds the
        // markers.
        MapsInitializer.initialize(getActivity());
        mMapView.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (latLng != null) {
            MarkerOptions marker = new MarkerOptions().position(latLng);
            marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
            googleMap.addMarker(marker);
            // Moves the camera to the point with an animation at a fixed zoom of 16.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
        } else {
            // In pick mode only taps are listened to; the camera starts where the map places it by
            // default.
            googleMap.setOnMapClickListener(this);
        }
    }

    @Override
    public void onMapClick(LatLng point) {
        // One marker at a time
        googleMap.clear();
        // A second tap replaces the first, so picked holds only the latest point.
        picked = point;
        MarkerOptions marker = new MarkerOptions().position(point);
        marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.select_location));
        googleMap.addMarker(marker);
        selectBt.setEnabled(true);
    }

    private void sendPoint() {
        // Disabled at once so a second press cannot request a second snapshot and emit twice.
        selectBt.setEnabled(false);
        // The snapshot comes back in a later callback, and picked is read then, not at the moment
        // of the press.
        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                // Back first, so that the point and the snapshot reach the views that show.
                if (getActivity() != null)
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                // Each subject emits exactly one value and completes, so subscribers get one
                // result per fragment.
                locationSubject.onNext(picked);
                locationSubject.onCompleted();
                bitmapSubject.onNext(bitmap);
                bitmapSubject.onCompleted();
            }
        });
    }

    @Override
    public void onResume() {
        // Forwarded so the map resumes together with the fragment.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because onDestroy can run for a fragment whose view was never created.
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
