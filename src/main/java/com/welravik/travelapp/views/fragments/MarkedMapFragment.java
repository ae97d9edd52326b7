package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welravik.travelapp.R;
import com.welravik.travelapp.views.activities.MyTravelActivity;

/**
 * The `MarkedMapFragment` lets the user mark a location on a map.
 */
public class MarkedMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    // Map view
    protected MapView mMapView;

    // Google map
    private GoogleMap googleMap;

    // Selected coordinates
    private LatLng latLng = null;
    private Location location;

    // Location services client
    private GoogleApiClient mGoogleApiClient;

    private LayoutInflater mInflater;

    private boolean isMarked;

    private ImageView backImg;
    private TextView backTxt;
    private LinearLayout backLayout;

    /**
     * Classic `newInstance` method
     *
     * @return an instance of {@link MarkedMapFragment}
     */
    public static MarkedMapFragment newInstance() {
        return new MarkedMapFragment();
    }

    /**
     * On Create Callback
     *
     * @param savedInstanceState saved instance of MarkedMapFragment
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mInflater = inflater;

        View view = mInflater.inflate(R.layout.fragment_marked_map, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_back);
        backImg = (ImageView) toolbar.findViewById(R.id.back_img);
        backTxt = (TextView) toolbar.findViewById(R.id.backtxt);
        backLayout = (LinearLayout) toolbar.findViewById(R.id.toolbar_back_layout);
        // latLng is still null here, so the back button starts dimmed and inactive until a point
        // is chosen.
        invalidateIcon();
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.site_name);

        // Current location selector
        ImageView mCurrentLocation = (ImageView) view.findViewById(R.id.select_current);
        mCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCurrentLocation();
            }
        });

        // map view
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView needs the saved state and lifecycle calls forwarded to it before getMapAsync
        // can deliver the map.
        mMapView.onCreate(savedInstanceState);
        // Initialization comes before any BitmapDescriptorFactory use in the marker code.
        MapsInitializer.initialize(getActivity());

        // initialize map
        mMapView.getMapAsync(this);

        return view;
    }

    /**
     * draw your current location on the map
     */
    private void getCurrentLocation() {
        if (isGpsEnabled()) {
            // Either fine or coarse permission is enough to use the cached fix.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // location is only assigned in onConnected, so this re-centres on the fix cached
                // at connect time and never requests a new one. If the client never connected, for
                // example because GPS was off when the map loaded, the button does nothing.
                if (location != null) {
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    animateCamera(latLng);
                }
            }
        }
    }

    /**
     * Animate map camera mouvement to draw your current position with a bit zooming effect
     *
     * @param latLng your coordinates (latitude && longitude)
     */
    protected void animateCamera(final LatLng latLng) {
        // Zoom level 16 is applied on every call. The marker is drawn only in onFinish, so an
        // interrupted animation leaves latLng set but nothing marked on the map.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                googleMap.clear();
                MarkerOptions markers = new MarkerOptions().position(latLng).snippet("1");
                markers.icon(BitmapDescriptorFactory.fromResource(R.mipmap.select_location));
                googleMap.addMarker(markers);
                invalidateIcon();
            }

            @Override
            public void onCancel() {

            }
        });
        // The caller has already set latLng, so this enables the back button at once, before the
        // animation ends and the marker appears.
        invalidateIcon();
    }

    /**
     * When enabled, both the click and the focus-change handlers (the latter only for a tap that
     * focuses the back button, not for a focus moved by keyboard or D-pad) write the point as
     * "latitude,longitude" (for example "24.7,46.6") into PhotoCommentFragment.Gps and then pop
     * this fragment off the back stack.
     */
    private void setBackListener(boolean enabled) {
        if (enabled) {
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (latLng != null)
                        PhotoCommentFragment.Gps = latLng.latitude + "," + latLng.longitude;
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            backLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b || !view.isInTouchMode())
                        return;
                    if (latLng != null)
                        PhotoCommentFragment.Gps = latLng.latitude + "," + latLng.longitude;
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } else {
            backLayout.setOnClickListener(null);
            backLayout.setOnTouchListener(null);
        }
    }

    /**
     * invalidates the back button to be clickable or not, depending on the coordinates
     * from the latitude and longitude (or not)
     */
    private void invalidateIcon() {
        // Back stays disabled until a point exists. latLng is only ever given non-null values, so
        // once a point is chosen the button remains enabled.
        if (latLng != null) {
            backImg.setBackground(getResources().getDrawable(R.mipmap.back_arrow));
            backTxt.setTextColor(getResources().getColor(R.color.buttonBackground));
            setBackListener(true);
        } else {
            backImg.setBackground(getResources().getDrawable(R.mipmap.back_arrow_dim));
            backTxt.setTextColor(getResources().getColor(R.color.dim_color));
            setBackListener(false);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMapClickListener(this);
        // The map listener is registered first, so manual marking works even if the location
        // client is never started.
        setupLocationService();
    }

    /**
     * sets up the location services client
     */
    private void setupLocationService() {
        // The client is built and connected only when the GPS provider is enabled. Otherwise
        // mGoogleApiClient stays null and no location is fetched.
        if (isGpsProviderEnabled()) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();
        }
    }

    /**
     * checks whether GPS is turned on or not
     *
     * @return a boolean
     */
    public boolean isGpsProviderEnabled() {
        LocationManager manager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        // This only reads whether the GPS provider is enabled and does not change it.
        boolean statusOfGPS = manager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return statusOfGPS;
    }

    /**
     * Callback on map click
     * Remove all markers from the map and place the new clicked point (on the map)
     * Using LatLng as an input coordinate object
     *
     * @param latLngg object that represent coordinates.
     */
    @Override
    public void onMapClick(LatLng latLngg) {
        // Clearing first keeps at most one marker on the map. latLng is set before invalidateIcon
        // so the back button is enabled for the new point.
        googleMap.clear();
        latLng = latLngg;
        invalidateIcon();
        MarkerOptions marker = new MarkerOptions().position(latLng);
        Log.d("location", "lat :" + latLng.latitude + "    long :" + latLng.longitude);
        marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.select_location));
        googleMap.addMarker(marker);
    }

    /**
     * Override OnResume callback
     */
    @Override
    public void onResume() {
        // The MapView must receive onResume to render and respond to input.
        mMapView.onResume();
        super.onResume();
        isMarked = false;

    }

    /**
     * Destroys the map view and disconnects the location client
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    /**
     * Override the low memory callback
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * @return true or false depending if GPS is enabled or not.
     */
    private boolean isGpsEnabled() {

        boolean isEnabled = false;
        LocationManager manager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = manager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // When GPS is off the host activity shows the alert, so the host must be a
        // MyTravelActivity or the cast throws.
        if (statusOfGPS) {
            isEnabled = true;
        } else {

            ((MyTravelActivity) getActivity()).showAlertDialog(getResources().getString(
                    R.string.enable_gps
            ));
        }
        return isEnabled;
    }

    /**
     * After GoogleApiClient connection callback
     *
     * @param bundle connection hint data
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // getLastLocation can return null when the device has no recent fix; the result is cached
        // in location, which the current-location button reuses.
        if (getActivity() != null && (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(getActivity(), android.Manifest.permission
                        .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                animateCamera(latLng);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
