/*
 * Lists the logged-in user's own shared photos on the screen inherited from CountryFragment. It
 * retitles the toolbar with the share-count string and hides the left icon and the adapter's extra
 * view. getData posts the user id and token from CashManager to one endpoint and passes a non-null
 * CityPhotosResponse to refreshUi.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.CityPhotosResponse;

import java.util.HashMap;

public class PostsFragment extends CountryFragment {
    /**
     * The endpoint that getData posts to.
     */
    private final String api_getMyImg = "https://backend.example/public/index.php/get_my_image";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) ((Toolbar) view.findViewById(R.id.toolbar_back)).findViewById(R.id.toolbar_title)).setText(R.string.shareCount);
        ((ImageView) view.findViewById(R.id.toolbar_left_icon)).setVisibility(View.GONE);
        // Hidden after the base view is built, because the adapter exists only once
        // super.onCreateView has run.
        mAdapter.setExtraViewVisibility(false);
        return view;
    }

    @Override
    protected void getData() {

        HashMap<String, String> mParams = new HashMap<>();
        // Both values come from the user info cached in CashManager, so a user must be logged in
        // before this runs.
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();
        mParams.put("user_id", user_id);
        mParams.put("token", token);
        MyController.getInstance(getActivity()).callApi(api_getMyImg, mParams, CityPhotosResponse.class, new OnResponseListener() {
            @Override
            public void onResponse(Object response) {
                // A null response leaves the list as it was.
                if (response != null) {
                    refreshUi(response);
                }
            }
        }, mSwipeRefreshLayout);
    }

    /**
     * The empty body means any paging that the base screen asks for fetches nothing more.
     */
    @Override
    protected void loadMore() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so mListener is set
        // whenever the fragment is attached.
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
}
