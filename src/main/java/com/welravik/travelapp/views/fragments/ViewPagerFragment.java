/*
 * Builds its page in code: an ImageView on the colorPrimaryBlack background, into which Glide
 * loads the URL kept in the arguments. Glide.with(this) ties the load to this fragment's
 * lifecycle, so it stops when the fragment does.
 */
package com.welravik.travelapp.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welravik.travelapp.R;

/**
 * One page of MyPagerAdapter: the image at the given url on the pager background.
 */
public class ViewPagerFragment extends Fragment {

    private static final String ARG_URL = "url";

    public static ViewPagerFragment newInstance(String url) {
        ViewPagerFragment fragment = new ViewPagerFragment();
        // Kept in the arguments rather than a field, so the URL is still there when the framework
        // recreates the page.
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBlack));
        Glide.with(this).load(getArguments().getString(ARG_URL)).into(imageView);
        return imageView;
    }
}
