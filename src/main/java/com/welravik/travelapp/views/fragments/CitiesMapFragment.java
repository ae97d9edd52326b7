/*
 * Shows cities as map markers around the device's current position and lets the user filter them
 * by typing. The city list comes in through newInstance, is stored as JSON in the arguments and
 * read back in onCreate. The MapView's onMapReady installs the info-window handling and, if GPS is
 * on, connects a GoogleApiClient. Once connected with a location permission, the last known fix
 * drives moveCamera, which adds a user pin and one marker per city, recording them in hashMap. The
 * search watcher toggles those markers' visibility, and an info-window click opens a marker's
 * image in a preview.
 */
package com.welravik.travelapp.views.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.cache.plus.ImageLoader;
import com.android.volley.error.VolleyError;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.AllCitiesResponse;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.views.activities.DestinationsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the map-ready, info-window-click and API-connection callbacks itself, so this one
 * instance is registered with the MapView, the map and the client.
 */
public class CitiesMapFragment extends Fragment implements
        OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener  {

    /**
     * Argument key holding the city list as a JSON string.
     */
    private static final String ARG_CITIES = "cities";
    private LatLng latLng=null;

    private OnFragmentInteractionListener mListener;
    protected MapView mMapView;
    private GoogleMap googleMap;
    private LayoutInflater mInflater;
    /**
     * Maps each city to its marker; filled in moveCamera and read by the search watcher, so
     * lookups depend on Result's equals and hashCode. Cities without GPS data never get an entry.
     */
    private HashMap<AllCitiesResponse.Result,Marker> hashMap=new HashMap<>();
    private ImageView searchViewImg;
    private EditText searchViewEd;
    /**
     * Result of the last non-empty search; it is replaced as a whole on each keystroke.
     */
    private List<AllCitiesResponse.Result> mFilteredData=new ArrayList<>();
    /**
     * Holds the last marker added in moveCamera: first the location pin, then each city marker in
     * turn.
     */
    private Marker marker=null;
    /**
     * Never null, because setData ignores a null list; it stays empty until data arrives.
     */
    private List<AllCitiesResponse.Result> mData=new ArrayList<>();
    private GoogleApiClient mGoogleApiClient;

    public CitiesMapFragment() {
    }

    /**
     * Sets the list directly, and onCreate later replaces it with the copy parsed back from the
     * JSON argument.
     */
    public static CitiesMapFragment newInstance(List<AllCitiesResponse.Result> mData) {
        CitiesMapFragment fragment = new CitiesMapFragment();
        fragment.setData(mData);
        // kept in the arguments too, which the fragment is recreated with
        Bundle args = new Bundle();
        args.putString(ARG_CITIES, new Gson().toJson(mData));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null list is ignored, so the current list, initially empty, is kept.
     */
    private void setData(List<AllCitiesResponse.Result> mData){
        if (mData!=null) {
            this.mData = mData;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gson returns null for a null string, in which case setData keeps the current list.
        if (getArguments() != null)
            setData(new Gson().<List<AllCitiesResponse.Result>>fromJson(getArguments().getString(ARG_CITIES),
                    new TypeToken<List<AllCitiesResponse.Result>>() {}.getType()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = mInflater.inflate(R.layout.fragment_my_map, container, false);
        Toolbar toolbar=(Toolbar)view.findViewById(R.id.search_toolbar);
        view.findViewById(R.id.select_current).setVisibility(View.GONE);
        searchViewImg=(ImageView)toolbar.findViewById(R.id.searchview_search_icon);
        searchViewEd=(EditText)toolbar.findViewById(R.id.searchview_editText);
        searchViewEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text changes nothing, so markers hidden by an earlier search stay hidden
                // until matching text is typed.
                if (s.toString().length()>0) {
                    mFilteredData= MyController.getInstance(getActivity()).getFilterData(s.toString(),mData);
                    // A search with no matches also leaves every marker as it was.
                    if (mFilteredData.size()>0) {
                        // Walks the full list, not the filtered one, so non-matching markers can
                        // be hidden; the camera animates toward each match in turn and ends on the
                        // last match in mData order.
                        for (int i = 0; i < mData.size(); i++) {
                            Marker marker=hashMap.get(mData.get(i));
                            // Cities without GPS data, or markers not yet added because the
                            // location callback has not run, have no entry and are skipped.
                            if (marker != null) {
                                if (!mFilteredData.contains(mData.get(i)))
                                    marker.setVisible(false);
                                else {
                                    marker.setVisible(true);
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Gets the MapView from the XML layout and creates it

        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs the fragment lifecycle forwarded to it: onCreate here, and onResume,
        // onDestroy and onLowMemory below.
        mMapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());
        // onMapReady runs later and asynchronously; googleMap stays null until then.
        mMapView.getMapAsync(this);
        ImageView ListIcon=(ImageView)view.findViewById(R.id.toolbar_map);
        ListIcon.setImageResource(R.mipmap.view_list);
        ListIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DestinationsActivity)getActivity()).hideVirtualKeyBoard();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });



        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is what opens the image preview; any host that does not implement it fails
        // at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnInfoWindowClickListener(this);
        // Markers render through the adapter below, which loads the image URL kept in each
        // marker's snippet.
        this.googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // Location work starts only once the map exists, because moveCamera uses googleMap.
        setupLocationService();
    }

    private void setupLocationService(){
        // With GPS off no client is built, so the camera never moves and no markers are added.
        if (isGpsProviderEnabled()) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();
        }
    }
    private void moveCamera(final LatLng latLng){
        // Zoom level 18. Markers are added only in onFinish, so if the animation is cancelled, no
        // city markers are added.
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // pin for the current location
                MarkerOptions markers;
                // A null snippet means this pin shows no image in its info window and opens no
                // preview when clicked.
                markers = new MarkerOptions()
                        .position(latLng)
                        .snippet(null);
                markers.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
                marker = googleMap.addMarker(markers);

                for (int i = 0; i < mData.size(); i++) {
                    // Cities without GPS text get no marker and no hashMap entry.
                    if (mData.get(i).getGps() != null) {
                        MarkerOptions marker;
                        // The snippet carries the city's image URL, which the info window and the
                        // click handler read back.
                        marker = new MarkerOptions()
                                .position(getLatLng(mData.get(i).getGps().toString()))
                                .snippet(mData.get(i).getCityImage());
                        marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
                        CitiesMapFragment.this.marker = googleMap.addMarker(marker);
                        hashMap.put(mData.get(i), CitiesMapFragment.this.marker);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The client exists only if GPS was on, and connect may still be pending, hence both
        // checks.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        // Clearing the search fires onTextChanged with empty text, which leaves the markers
        // unchanged.
        searchViewEd.setText("");
        super.onResume();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }


    /**
     * Expects "lat,lng" text: for "24.5,46.7" lat is "24.5" and the rest is "46.7". Both are
     * parsed as float. Text without a comma gives indexOf -1, and substring then throws.
     */
    private LatLng getLatLng(String str){
        String lat=str.substring(0,str.indexOf(','));
        String lang=str.substring(str.indexOf(',')+1,str.length());
        return new LatLng(Float.parseFloat(lat),Float.parseFloat(lang));
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only the file field is set on the entry passed to the preview.
        CityPhotosResponse.ImageList result=new CityPhotosResponse.ImageList();
        String img=marker.getSnippet();
        // The location pin has a null snippet, so clicking its window does nothing.
        if (img!=null) {
            result.setFile(img);
            mListener.onFragmentInteraction(ImagePreviewFragment.newInstance(result), true);
        }
    }


    /**
     * An inner class so it can use the fragment's inflater and context; it is created in
     * onMapReady, after onCreateView has set mInflater.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
       private final View mWindow;
       private final View mContents;
       RelativeLayout.LayoutParams imageLayout;
       CustomInfoWindowAdapter() {
            // Two separate inflations of the same layout, one for the whole window and one for the
            // contents only.
            mWindow = mInflater.inflate(R.layout.map_popup_window, null);
            mContents = mInflater.inflate(R.layout.map_popup_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        private void render(final Marker marker, View view) {
            // A fresh ImageView for each render, attached only once the image has loaded.
            final ImageView imageView=new ImageView(getContext());
            final RelativeLayout imglayout=(RelativeLayout) view.findViewById(R.id.map_img_layout);
            String img=marker.getSnippet();
            if (img !=null){
                // Volley's listener can fire at once with a null bitmap while the request is still
                // pending, and again when the bitmap arrives; only the non-null case is handled.
                AppManager.getImageLoader().get(img, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap()!=null) {
                            int w = response.getBitmap().getBitmap().getWidth(), h = response.getBitmap().getBitmap().getHeight();
                            // Width becomes half the screen and height keeps the image's ratio;
                            // see getNewSize.
                            int[] size = getNewSize(w,h);
                            imageLayout = new RelativeLayout.LayoutParams(size[0], size[1]);
                            imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
                            imageView.setLayoutParams(imageLayout);
                            imageView.setBackground(response.getBitmap());
                            // The window layout is reused, so the previous marker's image goes first.
                            imglayout.removeAllViews();
                            imglayout.addView(imageView);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // getActivity is null if the fragment detached before the connection finished; fine or
        // coarse permission is enough for getLastLocation.
        if ( getActivity()!=null
                && (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
            Location currentLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
            // With no cached fix, moveCamera is never called, so no markers appear.
            if (currentLocation != null) {
                moveCamera(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            }

        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    // Scales the image to half the screen width, adjusting the height accordingly
    private int[] getNewSize(int w,int h){
        int[] size = new int[2];
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example for a 1080 px wide screen: defaultW = 540. For a 1000×500 image, x = 460, diff =
        // 2.0, y = 230 and h2 = 270, which gives 540×270 and keeps the 2:1 ratio. A narrower image
        // grows the same way: for 270×135, x = -270, y = -135 and h2 = 270, which gives 540×270.
        int defaultW=displayMetrics.widthPixels/2;
        int x=w-defaultW;
        // diff is width over height, and y = x·h/w, so h2 = h − (w − defaultW)·h/w = defaultW·h/w,
        // the height that keeps the ratio at the new width.
        float diff=(float)w/h;
        float y=(x/diff);
        int h2;
        if (x>0){
            // The int cast truncates, so a fractional height is rounded toward zero.
            h2=(int)(h-y);
        }
        else
            h2=(int)(h-y);
        size[0]=defaultW;
        size[1]=h2;
        return size;
    }

    /**
     * Checks only the GPS provider; when only network location is on, setupLocationService does
     * nothing.
     */
    public boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled) {
            return true;
        }
        return false;
    }


    /**
     * Reverse-geocodes to the country name of the first match, asking for at most one. It returns
     * null when there is no match or when the lookup throws IOException.
     */
    public String getAddress(Location location){
        Address address;
        String result = null;

        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

        try {
            List<Address> list = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (list != null && list.size() > 0 ) {
                address = list.get(0);

                result = address.getCountryName();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


}
