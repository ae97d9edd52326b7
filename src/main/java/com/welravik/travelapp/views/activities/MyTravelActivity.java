package com.welravik.travelapp.views.activities;

import android.support.v4.app.Fragment;

import com.welravik.travelapp.views.customviews.BottomBar;
import com.welravik.travelapp.views.fragments.MyTravelFragmentTest;

/**
 * My travel tab: capture in MyTravelFragmentTest, then PhotoCommentFragment.
 */
public class MyTravelActivity extends BaseTabActivity {

    @Override
    protected Fragment newRootFragment() {
        return MyTravelFragmentTest.newInstance();
    }

    @Override
    protected int getViewID() {
        return BottomBar.view_travel;
    }
}
