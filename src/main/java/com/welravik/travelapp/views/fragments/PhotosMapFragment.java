/*
 * Shows a city's photos as markers on a Google map and lets the user narrow them with a search
 * box. newInstance hands in the photo list, the city position as a "lat,lng" string and a city
 * image. onCreateView builds the search toolbar and starts the MapView, and onMapReady animates
 * the camera to the city; the markers are added only when that animation ends or is cancelled.
 * hashMap links each placed photo to its marker, and the search listener uses it to hide or show
 * markers. Marker snippets carry the image that CustomInfoWindowAdapter loads and that
 * onInfoWindowClick opens in ImagePreviewFragment.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.CityPhotosResponse.ImageList;
import com.welravik.travelapp.views.activities.DestinationsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PhotosMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    protected MapView mMapView;
    private OnFragmentInteractionListener mListener;
    private ImageView searchViewImg;
    private EditText searchViewEd;
    /**
     * Set in onMapReady and used afterwards by moveCamera and by the search listener.
     */
    private GoogleMap googleMap;
    private LatLng latLng = null;
    /**
     * Holds one marker per photo that has a usable gps value. The city marker is never put here,
     * so search never hides it.
     */
    private HashMap<ImageList, Marker> hashMap = new HashMap<>();
    /**
     * Holds the marker added last: after onFinish this is the last photo marker, or the city
     * marker when no photo has a position.
     */
    private Marker marker;
    private LayoutInflater mInflater;

    /**
     * mData stays an empty list unless newInstance passes a list. mFilteredData holds the latest
     * search result.
     */
    private List<ImageList> mData = new ArrayList<>();
    private List<ImageList> mFilteredData = new ArrayList<>();
    /**
     * mCityGps is read in onMapReady and must contain a comma for getLatLng to split it.
     */
    private String mCityGps;
    private String mCityImage;


    public PhotosMapFragment() {
        // Required empty public constructor
    }

    /**
     * The values go straight onto fields; nothing is put in the arguments Bundle.
     */
    public static PhotosMapFragment newInstance(List<ImageList> mData, String mCityGps, String mCityImage) {
        PhotosMapFragment fragment = new PhotosMapFragment();
        fragment.setData(mData, mCityGps, mCityImage);
        return fragment;
    }

    /**
     * A null argument leaves the field as it was: an empty list for data, and null for the two
     * strings.
     */
    private void setData(List<ImageList> data, String gps, String cityImage) {
        if (data != null) {
            this.mData = data;
        }
        if (gps != null) {
            this.mCityGps = gps;
        }
        if (cityImage != null) {
            this.mCityImage = cityImage;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // Inflate the layout for this fragment
        View view = mInflater.inflate(R.layout.fragment_my_map, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.search_toolbar);
        view.findViewById(R.id.select_current).setVisibility(View.GONE);
        searchViewImg = (ImageView) toolbar.findViewById(R.id.searchview_search_icon);
        searchViewEd = (EditText) toolbar.findViewById(R.id.searchview_editText);
        searchViewEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text shows every marker again; text with no matches leaves every marker as
                // it was. When there are matches, the camera animates to each one in turn, so the
                // last match in mData order decides the final view.
                if (charSequence.toString().length() > 0) {
                    // FilterPhotos matches the text against mData. The contains check below then
                    // decides, photo by photo, whether each marker stays visible.
                    mFilteredData = MyController.getInstance(getActivity()).FilterPhotos(charSequence.toString(), mData);
                    if (mFilteredData.size() > 0) {
                        for (int j = 0; j < mData.size(); j++) {
                            Marker marker = hashMap.get(mData.get(j));
                            if (marker != null) {
                                if (mFilteredData.contains(mData.get(j))) {
                                    marker.setVisible(true);
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                                } else {
                                    marker.setVisible(false);
                                }
                            }
                        }
                    }
                } else {
                    for (Marker marker : hashMap.values()) {
                        marker.setVisible(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // MapView needs the fragment's lifecycle calls forwarded to it, starting with onCreate
        // here and continuing in onPause, onResume, onDestroyView and onLowMemory below.
        mMapView = (MapView) view.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());
        mMapView.getMapAsync(this);
        // The list icon returns to the previous screen. It hides the keyboard through the host,
        // which must be a DestinationsActivity for the cast to succeed, and then pops the back
        // stack.
        ImageView ListIcon = (ImageView) view.findViewById(R.id.toolbar_map);
        ListIcon.setImageResource(R.mipmap.view_list);
        ListIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DestinationsActivity) getActivity()).hideVirtualKeyBoard();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so mListener is
        // non-null from onAttach until onDetach.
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

    //map ready from interface
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnInfoWindowClickListener(this);
        this.googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // The camera goes to the city position parsed from mCityGps, at zoom 18; a null mCityGps
        // throws in getLatLng.
        this.latLng = getLatLng(mCityGps);
        moveCamera(latLng);
    }

    private void moveCamera(final LatLng latLng) {

        // Markers are added in onFinish. If the animation is cancelled, for example by a touch on
        // the map, onCancel adds them all the same.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                latLng, 18), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                // The city marker's snippet is the city image URL, which the info window loads.
                // HUE_ROSE, 330, is a hue in degrees on the 0 to 360 color wheel.
                MarkerOptions markers = new MarkerOptions()
                        .position(latLng)
                        .snippet(mCityImage);
                markers.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
                marker = googleMap.addMarker(markers);
                // Only photos whose gps value contains a comma get a marker. Any other photo stays
                // out of hashMap, so search can never show it.
                for (int i = 0; i < mData.size(); i++) {
                    if (mData.get(i).getGps() != null && !TextUtils.isEmpty(mData.get(i).getGps()) && mData.get(i).getGps().contains(",")) {
                        // files[0], the first entry that getImagesFromFile returns for the photo's
                        // file, becomes the snippet. The info window loads it, and
                        // onInfoWindowClick treats it as a file when it is longer than five
                        // characters.
                        String[] files = MyController.getImagesFromFile(mData.get(i).getFile());
                        MarkerOptions markerOptions = new MarkerOptions().position(getLatLng(mData.get(i).getGps().toString())).snippet(files[0]);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
                        marker = googleMap.addMarker(markerOptions);
                        // Keyed by the ImageList, so the search listener can look up each marker
                        // from mData.
                        hashMap.put(mData.get(i), marker);
                    }
                }
            }

            @Override
            public void onCancel() {
                onFinish();
            }
        });
    }

    /**
     * Splits the string at its first comma: "48.85,2.35" gives latitude 48.85 and longitude 2.35,
     * each parsed with Float.parseFloat. With no comma, indexOf returns -1 and substring throws. A
     * part that is not a number throws NumberFormatException.
     */
    private LatLng getLatLng(String gps) {
        String lat, lang;
        lat = gps.substring(0, gps.indexOf(','));
        lang = gps.substring(gps.indexOf(',') + 1, gps.length());
        return new LatLng(Float.parseFloat(lat), Float.parseFloat(lang));
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        // An empty text reaches onTextChanged, which shows every marker again.
        searchViewEd.setText("");
        super.onResume();
    }


    // Each view has a map of its own, so it is destroyed with its view, also while the fragment
    // waits on the back stack.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        ImageList image = new ImageList();
        // A snippet longer than five characters is taken as an image file and wrapped in a new
        // ImageList. A shorter snippet is read as an index into mData, so "3" opens mData.get(3),
        // and it must then parse as an int. A null snippet opens nothing.
        if (marker.getSnippet() != null && marker.getSnippet().length() > 5) {
            image.setFile(marker.getSnippet().toString());
            mListener.onFragmentInteraction(ImagePreviewFragment.newInstance(image), true);
        } else {
            String index = marker.getSnippet();
            if (index != null) {
                mListener.onFragmentInteraction(ImagePreviewFragment.newInstance(mData.get(Integer.parseInt(index))), true);
            }
        }

    }

    /**
     * Inflates map_popup_window twice, once for the whole window and once for its contents.
     * Because getInfoWindow never returns null, the Maps library draws the window from mWindow and
     * does not call getInfoContents.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow;
        private final View mContents;
        RelativeLayout.LayoutParams imageLayout;

        CustomInfoWindowAdapter() {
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

        private void render(Marker marker, View view) {
            // A fresh ImageView is made on each render. The loader callback sizes it and places it
            // in map_img_layout.
            final ImageView imageView = new ImageView(getContext());
            RelativeLayout imglayout = (RelativeLayout) view.findViewById(R.id.map_img_layout);
            String imageUrl = marker.getSnippet();
            // The view is reused: the image of the marker shown before goes first.
            imglayout.removeAllViews();

            // The city marker's snippet is null when newInstance got no city image; the window
            // then shows no image.
            if (imageUrl != null) {
                AppManager.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            int imageWidth, imageHeight;
                            imageWidth = response.getBitmap().getBitmap().getWidth();
                            imageHeight = response.getBitmap().getBitmap().getHeight();
                            // getNewSize fits the bitmap to half the screen width.
                            int[] sizes = getNewSize(imageWidth, imageHeight);
                            imageLayout = new RelativeLayout.LayoutParams(sizes[0], sizes[1]);
                            imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
                            imageView.setLayoutParams(imageLayout);
                            imageView.setBackground(response.getBitmap());
                            imglayout.addView(imageView);
                            // The window was drawn before the image came; showing it again draws
                            // it with the image, which the loader now has at once.
                            if (!isImmediate) {
                                marker.showInfoWindow();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
        }
    }

    /**
     * The width is always half the screen width. When the image is wider than that, the height
     * shrinks by the same ratio. For example, on a 1080-pixel screen widthNew is 540, and a
     * 1080x720 image gives differenceWidth 540, ratio 1.5 and deferenceHeight 360, so the result
     * is 540x360. Otherwise the height is heightOrg plus the zero or negative width difference.
     */
    private int[] getNewSize(int widthOrg, int heightOrg) {
        int[] size = new int[2];
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthNew = dm.widthPixels / 2;
        int differenceWidth = widthOrg - widthNew;
        float ratio = (float) widthOrg / (float) heightOrg;
        float deferenceHeight = differenceWidth / ratio;
        int heightNew;
        if (differenceWidth > 0) {
            heightNew = (int) (heightOrg - deferenceHeight);
        } else {

            heightNew = (int) (heightOrg + differenceWidth);
        }
        size[0] = widthNew;
        size[1] = heightNew;
        return size;
    }



    @SuppressWarnings("unused")
    public boolean isGpsProviderEnabled() {
        return ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Reverse-geocodes the location in the device locale and returns the country name of the first
     * result. It returns null when the geocoder throws IOException. An empty result list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    public String getAddress(Location location) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        String country = null;
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1); // 1 = max number of results
            Address obj = addresses.get(0);
            country = obj.getCountryName();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return country;
    }
}
