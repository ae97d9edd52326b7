/*
 * Fills the BaseTabActivity frame with a fresh ChatFragment as root and returns
 * BottomBar.view_chat from getViewID as this tab's id.
 */
package com.welravik.travelapp.views.activities;

import android.support.v4.app.Fragment;

import com.welravik.travelapp.views.customviews.BottomBar;
import com.welravik.travelapp.views.fragments.ChatFragment;

/**
 * Questions tab: the country posts of ChatFragment.
 */
public class ChatActivity extends BaseTabActivity {

    @Override
    protected Fragment newRootFragment() {
        return new ChatFragment();
    }

    @Override
    protected int getViewID() {
        return BottomBar.view_chat;
    }
}
