/*
 * Shows the home list of destinations: a RecyclerView of AllCitiesResponse.Result rows with a
 * search filter, a map button and pull to refresh. Online, it fetches the list through callApi,
 * stores it in the database and in the CashManager cache, then re-reads the saved current city id
 * and rebuilds MainScreenAdapter with it. Offline, it reads the list back from the database into
 * OffLineMainScreenAdapter. mModel is the list shared by the adapters, the filter and the map.
 * Each load replaces it with a new list instead of changing it, which is why the adapters are
 * rebuilt. The host must be a DestinationsActivity that implements OnFragmentInteractionListener.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.adapters.MainScreenAdapter;
import com.welravik.travelapp.controllers.adapters.OffLineMainScreenAdapter;
import com.welravik.travelapp.controllers.database.DataBaseHandler;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.AllCitiesResponse;
import com.welravik.travelapp.models.destination.CountryModel;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.welravik.travelapp.views.activities.DestinationsActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class MainFragment extends Fragment {
    /**
     * Cache key under which saveCountriesInPref stores the non-null countries.
     */
    public static final String COUNTRIES_MAP = "countries_map";
    public static final String DOWNLOADED = "downloaded";
    private RecyclerView mRecyclerView;
    private MainScreenAdapter mAdapter;
    private OnFragmentInteractionListener mListener;
    private OffLineMainScreenAdapter mOfflineAdapter;
    private EditText searchViewEd;
    private ImageView searchViewImg, mapView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View view;
    //countries models
    private List<AllCitiesResponse.Result> mModel = new ArrayList<>();
    private LinearLayout mainLayout;
    /**
     * Id of the saved current city, read from the database; it is null until getCityId emits, and
     * it is passed to every adapter when that adapter is built.
     */
    private String CurrentSavedId = null;

    public MainFragment() {
        // Required empty public constructor
    }

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        initUI();
        return view;
    }

    private void initUI() {


        Toolbar toolbar = (Toolbar) view.findViewById(R.id.search_toolbar);
        mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        searchViewImg = (ImageView) toolbar.findViewById(R.id.searchview_search_icon);
        searchViewEd = (EditText) toolbar.findViewById(R.id.searchview_editText);
        mapView = (ImageView) toolbar.findViewById(R.id.toolbar_map);
        mapView.setImageResource(R.mipmap.map_green);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.mainRecyclerView);
        // The first adapter is built with the list as it stands and a null id; it is replaced once
        // getCurrentCityIdFromDB emits.
        mAdapter = new MainScreenAdapter(getActivity(), R.layout.countries_recycler_row, mModel, mListener, CurrentSavedId);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        ((DestinationsActivity) getActivity()).showBottomBar(true);

        // This query also drives offline setup: if it emits while there is no connection, it calls
        // initOffline.
        getCurrentCityIdFromDB();

        // Connectivity is checked once here; the watcher and map click set up in this block both
        // use the online adapter.
        if (MyController.isOnline()) {

            searchViewEd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Both mAdapter and mModel are read at each keystroke, so after refreshUi
                    // swaps in a new list the filter runs on that new list.
                    mAdapter.setFilter(MyController.getInstance(getActivity()).getFilterData(charSequence.toString(), mModel));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The map opens only when the GPS provider is on; otherwise isGpsEnabled shows
                    // an alert and nothing is pushed.
                    if (isGpsEnabled()) {
                        mListener.onFragmentInteraction(CitiesMapFragment.newInstance(mModel), true);

                    }
                }
            });

            // A non-empty mModel means the list is already held from an earlier view, so
            // recreating the view does not refetch.
            if (mModel.size() == 0) {
                getData();
            }
        }


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Connectivity is checked again on every pull, so a device that has gone offline
                // falls back to the database.
                if (MyController.isOnline()) {

                    getData();
                } else {
                    initOffline();
                }
            }
        });

    }

    private void initOffline() {
        searchViewEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // mOfflineAdapter stays null until offLineMode's query emits, so keystrokes typed
                // before then are ignored.
                if (mOfflineAdapter != null)
                    mOfflineAdapter.setFilter(MyController.getInstance(getActivity()).getFilterData(charSequence.toString(), mModel));

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });
        offLineMode();

        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, the map button only shows an alert asking for an internet connection.
                MyController.showAlertDialog(getContext().getString(R.string.ensure_internet), getActivity());

            }
        });

    }


    private void getCurrentCityIdFromDB() {
        DataBaseHandler handle = DataBaseHandler.getInstance(getContext());
        handle.getReadableDB();
        // Errors are swallowed. If the query fails or emits nothing, onNext never runs, and both
        // the offline setup and the online adapter rebuild are skipped.
        handle.getCityId().subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(String cityId) {
                CurrentSavedId = cityId;

                if (!MyController.isOnline()) {
                    initOffline();
                } else {
                    // Rebuilt because the adapter takes the city id and the list at construction;
                    // this also picks up a mModel that refreshUi has replaced.
                    mAdapter = new MainScreenAdapter(getActivity(), R.layout.countries_recycler_row, mModel, mListener, CurrentSavedId);
                    mRecyclerView.setAdapter(mAdapter);
                }
            }
        });

    }

    protected void getData() {
        // Sends no parameters and passes the swipe layout along; a non-null result goes to
        // refreshUi.
        MyController.getInstance(getActivity()).callApi("http://api.example/public/index.php/home_api", null, AllCitiesResponse.class, new OnResponseListener() {
            @Override
            public void onResponse(Object object) {
                // A null response leaves the current list and adapter as they were.
                if (object != null) {

                    refreshUi(object);
                }
            }
        }, mSwipeRefreshLayout);
    }

    private void refreshUi(Object obj) {
        // Case-insensitive match on statusReason. A matching reason sends the user to log in
        // again; any other reason is treated as a valid list.
        if (!((AllCitiesResponse) obj).getResponseMsg().getStatusReason().equalsIgnoreCase("Token verification failed")) {
            // Replaces the mModel reference, so adapters built earlier still hold the old list
            // until getCurrentCityIdFromDB below rebuilds the adapter.
            mModel = ((AllCitiesResponse) obj).getResponseMsg().getResult();
            saveCountriesInDB();
            saveCountriesInPref();
            getCurrentCityIdFromDB();
            mSwipeRefreshLayout.setRefreshing(false);

        } else {
            ((BaseActivity) getActivity()).loginAgain();
        }
    }

    private void saveCountriesInDB() {
        DataBaseHandler handle = DataBaseHandler.getInstance(getActivity());
        handle.getWritableDB();
        // The result is ignored, so a failed save passes silently, and a later offline load may
        // find older data.
        handle.SaveAllCountries(mModel).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    private void saveCountriesInPref() {
        CountryModel model = new CountryModel();
        // Null entries are skipped, so a list [a, null, b] is cached as [a, b].
        for (int i = 0; i < mModel.size(); i++) {
            if (mModel.get(i) != null) {
                model.getList().add(mModel.get(i));
            }
        }
        CashManager.getInstance().saveObject(model, COUNTRIES_MAP);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void offLineMode() {
        DataBaseHandler handle = DataBaseHandler.getInstance(getActivity());
        handle.getReadableDB();
        handle.getAllCountries().subscribe(new Subscriber<List<AllCitiesResponse.Result>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<AllCitiesResponse.Result> countries) {

                // Stops the indicator started by pull to refresh on the offline path.
                mSwipeRefreshLayout.setRefreshing(false);
                // A null list keeps the previous mModel and adapter and shows only a short toast.
                if (countries != null) {
                    mModel = countries;

                    mOfflineAdapter = new OffLineMainScreenAdapter(getActivity(), R.layout.countries_recycler_row, mModel, mListener, CurrentSavedId);
                    mRecyclerView.setAdapter(mOfflineAdapter);
                    mOfflineAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), "\u0644\u0627 \u062a\u0648\u062c\u062f \u0628\u064a\u0627\u0646\u0627\u062a", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host makes attaching fail at once; the listener is passed to every adapter
        // this fragment builds.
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

    /**
     * Returns true only when the GPS provider itself is enabled; network location alone is not
     * enough and triggers the enable-GPS alert.
     */
    private boolean isGpsEnabled() {
        boolean isValid = false;
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            isValid = true;

        } else {
            ((DestinationsActivity) getActivity()).showAlertDialog(getResources().getString(R.string.enable_gps));
        }

        return isValid;
    }

}
