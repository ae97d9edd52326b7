/*
 * Shows a two-column grid of a city's photos, either fetched from the server ten at a time or,
 * when the device is offline, taken from a list handed in at creation. Both newInstance factories
 * copy their inputs into the fragment arguments, and onCreate reads them back, so the values
 * survive the fragment manager recreating the fragment. onCreateView checks connectivity once and
 * picks a path. The online path runs initUi, then getData for the first page, then loadMore each
 * time the adapter reports the end of the list; the offline path runs goOffline. Online photos
 * collect in mModel, which the map icon hands to PhotosMapFragment.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.adapters.CountryAdapter;
import com.welravik.travelapp.controllers.adapters.OfflineCountryAdapter;
import com.welravik.travelapp.controllers.customclasses.SpacesItemDecoration;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountryFragment extends Fragment {

    // the fragment initialization parameters, e.g. CITY_NAME, CITY_ID and CITY_GPS
    public static final String CITY_NAME = "city_name";
    public static final String CITY_ID = "city_id";
    public static final String CITY_GPS = "city_gps";
    public static final String CITY_IMAGE = "city_image";
    /**
     * The offline list is stored in the arguments under this key as a Gson JSON string. Its
     * presence is what tells onCreate to rebuild mList.
     */
    private static final String OFFLINE_LIST = "offline_list";

    View view;
    private EditText mSearchEd;
    private String mCityName;
    private String mCityId;
    private String mCityGps;
    private String mCityImage;

    /**
     * Online photos. refreshUi replaces the whole list with the first page, loadMore appends later
     * pages, and the map screen receives the list as it stands when the icon is clicked.
     */
    private List<CityPhotosResponse.ImageList> mModel = new ArrayList<>();

    /**
     * Offline photos. The list stays empty unless the fragment was built with the list factory.
     */
    private List<OfflineResponse.ImageDetail> mList = new ArrayList<>();

    /* * The fragment's RecyclerView. */
    protected RecyclerView mRecyclerView;
    protected GridLayoutManager mLayoutManager;
    protected CountryAdapter mAdapter;
    protected OnFragmentInteractionListener mListener;
    protected Handler handler;
    private CountryAdapter.OnLoadMoreListener onLoadMoreListener;
    public SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Factory for online mode. It stores the city id used in every request, plus the GPS value and
     * image that are passed on to the map screen.
     */
    public static CountryFragment newInstance(String mCityName, String mCityId, String mCityGps, String mCityImage) {
        CountryFragment fragment = new CountryFragment();
        fragment.setData(mCityName, mCityId, mCityGps, mCityImage);
        return fragment;
    }

    private void setData(String mCityName, String mCityId, String mCityGps, String mCityImage) {
        this.mCityName = mCityName;
        this.mCityId = mCityId;
        this.mCityGps = mCityGps;
        this.mCityImage = mCityImage;
        // kept in the arguments too, which the fragment is recreated with
        Bundle args = new Bundle();
        args.putString(CITY_NAME, mCityName);
        args.putString(CITY_ID, mCityId);
        args.putString(CITY_GPS, mCityGps);
        args.putString(CITY_IMAGE, mCityImage);
        setArguments(args);
    }

    /**
     * Factory for offline mode. It stores only the list and the name, so the city id, GPS and
     * image fields stay null.
     */
    public static CountryFragment newInstance(List<OfflineResponse.ImageDetail> modelList, String cityName) {
        CountryFragment fragment = new CountryFragment();
        fragment.setList(modelList, cityName);
        return fragment;
    }

    private void setList(List<OfflineResponse.ImageDetail> modelList, String cityName) {
        this.mList = modelList;
        this.mCityName = cityName;
        Bundle args = new Bundle();
        args.putString(CITY_NAME, cityName);
        // The list is serialized so it can be kept in a Bundle. onCreate turns it back into typed
        // objects with a TypeToken.
        args.putString(OFFLINE_LIST, new Gson().toJson(modelList));
        setArguments(args);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CountryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For a fresh instance this re-reads the same values that setData or setList stored; for a
        // recreated instance the arguments are the only source. Bundle.getString returns null for
        // keys that were never put.
        if (getArguments() != null) {
            mCityId = getArguments().getString(CITY_ID);
            mCityName = getArguments().getString(CITY_NAME);
            mCityGps = getArguments().getString(CITY_GPS);
            mCityImage = getArguments().getString(CITY_IMAGE);
            if (getArguments().containsKey(OFFLINE_LIST))
                mList = new Gson().fromJson(getArguments().getString(OFFLINE_LIST),
                        new TypeToken<List<OfflineResponse.ImageDetail>>() {}.getType());
        }
        // Created here, on the main thread, so the delayed loadMore posted from the load-more
        // listener also runs on the main thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout
        view = inflater.inflate(R.layout.fragment_country, container, false);

        // Online: load photos from the server, offline: show the stored list
        if (MyController.isOnline())
            initUi();
        else
            goOffline();

        return view;
    }

    /**
     * Builds the same toolbar, refresh colours and grid as initUi, but hides the map icon, never
     * calls the server and fills the grid from mList. The adapter is a local variable, so the
     * mAdapter field stays null in this mode.
     */
    private void goOffline() {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar_back);
        TextView title = (TextView) toolBar.findViewById(R.id.toolbar_title);
        title.setText(mCityName);

        ImageView mapIcon = (ImageView) view.findViewById(R.id.toolbar_left_icon);
        mapIcon.setVisibility(View.GONE);

        LinearLayout toolbarLayout = (LinearLayout) view.findViewById(R.id.toolbar_back_layout);
        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Retrieve the SwipeRefreshLayout instance
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipelayout_country);

        // Sets the colors used in the refresh animation
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down only stops the spinner; nothing is reloaded.
                mSwipeRefreshLayout.setRefreshing(false);


            }

        });


        /*recycler view init*/
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_country);
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView.ItemDecoration itemDecoration = new SpacesItemDecoration(2);
        mRecyclerView.addItemDecoration(itemDecoration);

        // OfflineCountryAdapter gets the restored list and the host listener set in onAttach.
        OfflineCountryAdapter mAdapter = new OfflineCountryAdapter(getActivity(), mList, mListener);

        mRecyclerView.setAdapter(mAdapter);

        ((BaseActivity) getActivity()).showBottomBar(true);
    }


    private void initUi() {

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar_back);
        TextView title = (TextView) toolBar.findViewById(R.id.toolbar_title);
        title.setText(mCityName);

        ImageView mapIcon = (ImageView) view.findViewById(R.id.toolbar_left_icon);
        mapIcon.setImageResource(R.mipmap.map_green);

        mapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the current mModel, so the map shows only the pages loaded so far.
                mListener.onFragmentInteraction(PhotosMapFragment.newInstance(mModel, mCityGps, mCityImage), true);
            }
        });

        LinearLayout toolbarLayout = (LinearLayout) view.findViewById(R.id.toolbar_back_layout);
        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Retrieve the SwipeRefreshLayout instance
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipelayout_country);

        // Sets the colors used in the refresh animation
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(false);


            }

        });


        /*recycler view init*/
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_country);
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView.ItemDecoration itemDecoration = new SpacesItemDecoration(2);
        mRecyclerView.addItemDecoration(itemDecoration);

        // This first adapter wraps the initial mModel, which is usually empty. refreshUi swaps in
        // a new adapter once the first page arrives.
        mAdapter = new CountryAdapter(getActivity(), mModel, mRecyclerView, mListener);

        mRecyclerView.setAdapter(mAdapter);

        // implements a listener to know when scroll to bottom  of mModel
        mAdapter.setOnLoadMoreListener(onLoadMoreListener = new CountryAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // wait a second, then load the next page
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMore();
                    }

                }, 1000);


            }

        });
        ((BaseActivity) getActivity()).showBottomBar(true);

        // Fetches only when nothing is loaded. A view rebuilt while the fragment still holds
        // photos, for example on returning from the map, shows the existing list without a new
        // request.
        if (mModel.size() == 0) {
            getData();
        }
    }

    int visibleItemCount, totalItemCount, firstVisibleItem;
    private int previousTotal = 0;
    private boolean loading = true;
    private int visibleThreshold = 10;
    /**
     * Paging offset sent as "start". getData sends its current value and each loadMore adds 10
     * first, so pages are requested at 0, 10, 20 and so on.
     */
    private int start = 0;

    /*load more data*/
    protected void loadMore() {
        // Sends the same parameters as getData, but with start moved forward by 10. After the
        // first page (start 0), the first call sends start=10.
        HashMap<String, String> mParams;

        mParams = new HashMap<>();
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();
        mParams.put("city_id", mCityId);
        mParams.put("user_id", user_id);
        mParams.put("token", token);
        start += 10;
        mParams.put("start", "" + start);

        MyController.getInstance(getActivity()).callApi("https://backend.example/travel/public/index.php/city_explore", mParams,
                CityPhotosResponse.class, new OnResponseListener() {
                    @Override
                    public void onResponse(Object result) {

                        // Each photo in the page is appended and announced at its new last index.
                        // With 10 photos loaded and 3 returned, items are inserted at 10, 11 and
                        // 12. setLoaded then lets the adapter report the end of the list again.
                        if (result != null) {
                            secondModel = ((CityPhotosResponse) result).getResponseMsg().getResult().getImageList();

                            int start = mModel.size();
                            int end = start + 10;
                            for (int i = 0; i < secondModel.size(); i++) {
                                mModel.add(secondModel.get(i));
                                mAdapter.notifyItemInserted(mModel.size() - 1);
                            }
                            mAdapter.setLoaded();
                        }
                    }
                }, null);

    }

    private List<CityPhotosResponse.ImageList> secondModel = new ArrayList<>();

    /*Data Methods*/
    protected void getData() {
        HashMap<String, String> mParams;
        // The spinner is turned off only in refreshUi, once a non-null list arrives.
        mSwipeRefreshLayout.setRefreshing(true); // shows progress bar at the top of the app

        mParams = new HashMap<>();
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();
        mParams.put("city_id", mCityId);
        mParams.put("user_id", user_id);
        mParams.put("token", token);
        mParams.put("start", "" + start);

        MyController.getInstance(getActivity()).callApi("https://backend.example/travel/public/index.php/city_explore", mParams,
                CityPhotosResponse.class, new OnResponseListener() {
                    @Override
                    public void onResponse(Object result) {

                        if (result != null) {
                            refreshUi(result);
                        }
                    }
                }, null);

    }

    /**
     * Handles the first page. If the status reason equals "Token verification failed" (case
     * ignored), the user is sent to log in again and the grid is left unchanged. Otherwise mModel
     * is replaced by the returned list and a fresh adapter is built over it.
     */
    protected void refreshUi(Object obj) {

        if (!((CityPhotosResponse) obj).getResponseMsg().getStatusReason()
                .equalsIgnoreCase("Token verification failed"))
            mModel = ((CityPhotosResponse) obj).getResponseMsg().getResult().getImageList();
        else {
            ((BaseActivity) getActivity()).loginAgain();
            return;
        }

        if (mModel != null) {
            // Removes the scroll listeners already on the RecyclerView before a new adapter, which
            // is given the same RecyclerView, is created.
            mRecyclerView.clearOnScrollListeners();
            mAdapter = new CountryAdapter(getActivity(), mModel, mRecyclerView, mListener);
            // Reuses the load-more listener created in initUi, so paging keeps working after the
            // swap.
            mAdapter.setOnLoadMoreListener(onLoadMoreListener);
            mRecyclerView.setAdapter(mAdapter);
            mSwipeRefreshLayout.setRefreshing(false); // hides progress bar at the top of the app

        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; otherwise attaching throws.
     * Both adapters and the map icon send navigation through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Cleared on detach, so mListener is null whenever the fragment is not attached.
        mListener = null;
    }

}
