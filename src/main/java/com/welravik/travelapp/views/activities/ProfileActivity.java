/*
 * Fills the two hooks BaseTabActivity declares: a new ProfileFragment on each call, and
 * BottomBar.view_profile as the id of this tab's bottom bar view.
 */
package com.welravik.travelapp.views.activities;

import android.support.v4.app.Fragment;

import com.welravik.travelapp.views.customviews.BottomBar;
import com.welravik.travelapp.views.fragments.ProfileFragment;

/**
 * Profile tab: the signed-in traveller's ProfileFragment.
 */
public class ProfileActivity extends BaseTabActivity {

    @Override
    protected Fragment newRootFragment() {
        return new ProfileFragment();
    }

    @Override
    protected int getViewID() {
        return BottomBar.view_profile;
    }
}
