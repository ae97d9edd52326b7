/*
 * Reuses CountryFragment's photo grid to show the user's favourite photos. It changes the toolbar
 * title, hides the map icon, and replaces getData with a single request to the favourites
 * endpoint, while loadMore does nothing. The response goes through the inherited refreshUi, so
 * token failures and adapter setup behave as in CountryFragment. The fragment is created without
 * arguments, so offline mode shows an empty grid.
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

public class FavoriteFragment extends CountryFragment {

    private final String api_getFav = "https://backend.example/travel/public/index.php/get_my_fav_image";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the layout and runs initUi, which already calls getData when online,
        // or goOffline. The title set here replaces the city name the parent wrote.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar_back);
        TextView mTitleTxt = (TextView) toolBar.findViewById(R.id.toolbar_title);
        mTitleTxt.setText(R.string.favorite);

        ImageView mapIcon = (ImageView) view.findViewById(R.id.toolbar_left_icon);
        mapIcon.setVisibility(View.GONE);

        return view;
    }

    // favorites are fetched in a single request, no paging
    @Override
    protected void loadMore(){}

    @Override
    protected void getData() {
        // Sends no city id or start offset, only the user id and token.
        HashMap<String, String> mParams = new HashMap<>();
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();

        mParams.put("user_id", user_id);
        mParams.put("token", token);

        // Unlike the parent, which passes null, this request also passes the refresh layout, and
        // it does not turn the spinner on first.
        MyController.getInstance(getActivity()).callApi(api_getFav, mParams,
                CityPhotosResponse.class, new OnResponseListener() {
                    @Override
                    public void onResponse(Object result) {

                        if (result != null) {
                            refreshUi(result);
                        }
                    }
                }, mSwipeRefreshLayout);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Repeats the parent's requirement that the host activity implements
        // OnFragmentInteractionListener.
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
