/*
 * Shows a swipeable preview of a set of images in a ViewPager, built either from an online
 * CityPhotosResponse.ImageList or from a saved OfflineResponse.ImageDetail, depending on which
 * factory was used. Each factory serializes its model to JSON under its own argument key. onCreate
 * parses both keys back, so the source survives recreation. initUi then picks the online or
 * offline adapter according to which field is non-null. The page indicator is hidden when there is
 * a single image, and the host's bottom bar and header are hidden while the preview is up.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.adapters.ImagePreviewAdapter;
import com.welravik.travelapp.controllers.adapters.OfflineImagePreviewAdapter;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class ImagePreviewFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_OFFLINE = "offline";
    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    private View view;
    private OnFragmentInteractionListener mListener;
    /**
     * Only one of these two fields is set for a given instance; the other stays null.
     */
    private CityPhotosResponse.ImageList imagesList;
    private OfflineResponse.ImageDetail offLineImage;
    int mFromFragment;

    public static ImagePreviewFragment newInstance(CityPhotosResponse.ImageList param1) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setImageList(param1);
        return fragment;
    }

    public static ImagePreviewFragment newInstance(OfflineResponse.ImageDetail offLineImage) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setOfflineData(offLineImage);
        return fragment;
    }

    private void setOfflineData(OfflineResponse.ImageDetail offLineImage) {
        this.offLineImage = offLineImage;
        Bundle args = new Bundle();
        // setArguments replaces the whole bundle, so only this key is present and the ARG_PARAM1
        // key is absent.
        args.putString(ARG_OFFLINE, new Gson().toJson(offLineImage));
        setArguments(args);
    }

    private void setImageList(CityPhotosResponse.ImageList param1) {
        this.imagesList = param1;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, new Gson().toJson(param1));
        setArguments(args);
    }

    public ImagePreviewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the image is kept in the arguments, which the fragment is recreated with
        if (getArguments() != null) {
            // The key the factory did not write returns null from getString, and Gson's fromJson
            // turns a null string into null, so the unused field stays null.
            imagesList = new Gson().fromJson(getArguments().getString(ARG_PARAM1), CityPhotosResponse.ImageList.class);
            offLineImage = new Gson().fromJson(getArguments().getString(ARG_OFFLINE), OfflineResponse.ImageDetail.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_image_preview, container, false);
        initUi();
        return view;
    }

    private void initUi() {

        mViewPager = (ViewPager) view.findViewById(R.id.preview_viewpager);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);

        // The adapter follows the image it was given, online or saved, whatever the network now.
        if (imagesList != null) {
            ImagePreviewAdapter adapter = new ImagePreviewAdapter((BaseActivity) getActivity(), imagesList, mListener);

            // The page count comes from what getImagesFromFile returns for the list's file value;
            // a single entry means the indicator is hidden.
            String[] images = MyController.getImagesFromFile(imagesList.getFile());
            mViewPager.setAdapter(adapter);

            if (images.length == 1) {  //number =1 mean no more images
                mIndicator.setVisibility(View.GONE);
            } else {
                // Binding must follow setAdapter above, because the indicator reads the pager's
                // adapter when it is attached.
                mIndicator.setViewPager(mViewPager);

            }


        } else {
            // Reached when the fragment was built from saved data, with the file paths held in
            // offLineImage.
            OfflineImagePreviewAdapter adapter = new OfflineImagePreviewAdapter((BaseActivity) getActivity(), offLineImage, mListener);

            mViewPager.setAdapter(adapter);

            if (offLineImage.getFilePaths().size() == 1) {  //number =1 mean no more images
                mIndicator.setVisibility(View.GONE);
            } else {
                mIndicator.setViewPager(mViewPager);
            }
        }

        RelativeLayout backImg = (RelativeLayout) view.findViewById(R.id.back_img);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().getSupportFragmentManager().popBackStack();


            }
        });

        // The header and bottom bar are hidden only when the host is a BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showBottomBar(false);
            ((BaseActivity) getActivity()).showHeaderView(false);

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is captured here, before onCreateView, so both adapters receive a non-null
        // listener when they are built.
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
