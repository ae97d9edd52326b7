/*
 * Feeds a ViewPager with one ViewPagerFragment per string in the given list, building a page's
 * fragment from its string when the pager asks for that position.
 */
package com.welravik.travelapp.controllers.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welravik.travelapp.views.fragments.ViewPagerFragment;

import java.util.ArrayList;

public class MyPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> mlist;

    public MyPagerAdapter(FragmentManager fm, ArrayList<String> list) {
        super(fm);

        mlist = list;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment mFragment = ViewPagerFragment.newInstance(mlist.get(position));
        return mFragment;
    }

    @Override
    public int getCount() {
        return mlist.size();
    }
}
