/*
 * Same frame as ChatActivity, but the root comes from MyTravelFragment.newInstance() and getViewID
 * returns BottomBar.view_travel; a new root is made whenever the container is empty.
 */
package com.welravik.travelapp.views.activities;

import android.support.v4.app.Fragment;

import com.welravik.travelapp.views.customviews.BottomBar;
import com.welravik.travelapp.views.fragments.MyTravelFragment;

/**
 * My travel tab: capture in MyTravelFragment, then PhotoCommentFragment.
 */
public class MyTravelActivity extends BaseTabActivity {

    @Override
    protected Fragment newRootFragment() {
        return MyTravelFragment.newInstance();
    }

    @Override
    protected int getViewID() {
        return BottomBar.view_travel;
    }
}
