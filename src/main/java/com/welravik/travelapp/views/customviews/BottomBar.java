/*
 * A four-tab bottom navigation bar whose children are inflated from a layout. Each tab has an icon
 * and a surrounding layout, and both are registered with the same click handler. onClick works out
 * which tab was tapped from the view id, checks connectivity through MyController, and then either
 * starts that tab's activity or shows an alert asking for an internet connection. setView marks
 * one tab as the current screen: it turns its label green, swaps in the active icon and detaches
 * the icon's click listener.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.welravik.travelapp.views.activities.ChatActivity;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.MyTravelActivity;
import com.welravik.travelapp.views.activities.ProfileActivity;

public class BottomBar extends LinearLayout implements View.OnClickListener {

    /**
     * Tab ids accepted by setView, one per switch case there (0 to 3); any other value leaves the
     * bar unchanged.
     */
    public static final int view_profile = 0;
    public static final int view_chat = 1;
    public static final int view_travel = 2;
    public static final int view_destination = 3;

    private ImageView img_profile;
    private LinearLayout bottomBar_lLayout_profile;
    private LinearLayout bottomBar_lLayout_chat;
    private ImageView img_chat;
    private LinearLayout bottomBar_lLayout_destination;
    private TextView txt_profile;
    private ImageView img_destination;
    private LinearLayout bottomBar_lLayout_myTravel;
    private ImageView img_myTravel;
    private TextView txt_chat;
    private TextView txt_destination;
    private TextView txt_myTravel;
    private AppCompatActivity mContext;

    public BottomBar(Context context) {
        super(context);
        init(context);
    }

    public BottomBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Passing attachToRoot = true adds the inflated children directly to this LinearLayout, so
        // the findViewById calls below can find them; the inflation must happen before those
        // lookups.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_bar, this, true);
        //Profile
        img_profile = (ImageView) findViewById(R.id.profile_bt);
        // The icon and its enclosing layout both report to onClick, so tapping either one
        // navigates the same way.
        img_profile.setOnClickListener(this);

        txt_profile = (TextView) findViewById(R.id.bottombar_txt_profile);
        bottomBar_lLayout_profile = (LinearLayout) findViewById(R.id.bottomBar_lLayout_profile);
        bottomBar_lLayout_profile.setOnClickListener(this);
        //Chat
        img_chat = (ImageView) findViewById(R.id.button4);
        img_chat.setOnClickListener(this);

        txt_chat = (TextView) findViewById(R.id.textView);
        bottomBar_lLayout_chat = (LinearLayout) findViewById(R.id.bottomBar_lLayout_chat);
        bottomBar_lLayout_chat.setOnClickListener(this);
        //MyTravel
        img_myTravel = (ImageView) findViewById(R.id.button3);
        img_myTravel.setOnClickListener(this);

        txt_myTravel = (TextView) findViewById(R.id.textView2);
        bottomBar_lLayout_myTravel = (LinearLayout) findViewById(R.id.bottomBar_lLayout_myTravel);
        bottomBar_lLayout_myTravel.setOnClickListener(this);
        //Destination
        img_destination = (ImageView) findViewById(R.id.button2);
        img_destination.setOnClickListener(this);

        txt_destination = (TextView) findViewById(R.id.bottombar_txt_destination);
        bottomBar_lLayout_destination = (LinearLayout) findViewById(R.id.bottomBar_lLayout_destination);
        bottomBar_lLayout_destination.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // A match on either the icon id or the layout id selects the tab; the four branches are
        // tried in order and the first match wins.
        if (v.getId() == img_profile.getId() || bottomBar_lLayout_profile.getId() == v.getId()) {
            // Nothing happens unless the view sits in an AppCompatActivity, because the offline
            // alert below casts the context to that type.
            if (getContext() instanceof AppCompatActivity) {

                // The returned instance is discarded; the call only runs before the static
                // MyController.isOnline() check.
                MyController.getInstance(getContext());
                if (MyController.isOnline()) {

                    // Starts the activity from the current one with no flags, so it is pushed on
                    // top of the current back stack.
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    getContext().startActivity(intent);

                } else
                    MyController.showAlertDialog(getContext().getString(R.string.ensure_internet), ((AppCompatActivity) getContext()));
            }

        } else if (v.getId() == img_chat.getId() || bottomBar_lLayout_chat.getId() == v.getId()) {
            if (getContext() instanceof AppCompatActivity) {

                MyController.getInstance(getContext());
                if (MyController.isOnline()) {

                    Intent intent = new Intent(getContext(), ChatActivity.class);
                    getContext().startActivity(intent);

                } else
                    MyController.showAlertDialog(getContext().getString(R.string.ensure_internet), ((AppCompatActivity) getContext()));
            }

        } else if (v.getId() == img_myTravel.getId() || bottomBar_lLayout_myTravel.getId() == v.getId()) {
            if (getContext() instanceof AppCompatActivity) {

                MyController.getInstance(getContext());
                if (MyController.isOnline()) {

                    Intent intent = new Intent(getContext(), MyTravelActivity.class);
                    getContext().startActivity(intent);

                } else
                    MyController.showAlertDialog(getContext().getString(R.string.ensure_internet), ((AppCompatActivity) getContext()));
            }

        } else if (v.getId() == img_destination.getId() || bottomBar_lLayout_destination.getId() == v.getId()) {
            if (getContext() instanceof AppCompatActivity) {

                MyController.getInstance(getContext());
                if (MyController.isOnline()) {

                    Intent intent = new Intent(getContext(), DestinationsActivity.class);
                    // Unlike the other tabs, Destinations uses NEW_TASK | CLEAR_TOP: if a
                    // DestinationsActivity already exists in the task, the activities above it are
                    // cleared instead of a new copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(intent);
                    // Only a BaseActivity host is finished, so the screen being left is not kept
                    // under the destinations screen.
                    if (getContext() instanceof BaseActivity)
                        ((BaseActivity) getContext()).finish();

                } else
                    MyController.showAlertDialog(getContext().getString(R.string.ensure_internet), ((AppCompatActivity) getContext()));
            }
        }

    }

    /**
     * Only the icon's listener is removed, so tapping the current tab's icon does nothing, while
     * its surrounding layout still has its listener and still navigates. For example,
     * setView(view_chat) turns only the chat label green and sets only the chat icon; the other
     * three tabs stay as the layout defined them.
     */
    public void setView(int viewID) {
        switch (viewID) {
            case view_profile:
                txt_profile.setTextColor(getResources().getColor(R.color.colorGreen));
                img_profile.setImageResource(R.mipmap.profile_active);
                img_profile.setOnClickListener(null);
                break;
            case view_chat:
                txt_chat.setTextColor(getResources().getColor(R.color.colorGreen));
                img_chat.setImageResource(R.mipmap.chat_active);
                img_chat.setOnClickListener(null);
                break;
            case view_travel:
                txt_myTravel.setTextColor(getResources().getColor(R.color.colorGreen));
                img_myTravel.setImageResource(R.mipmap.mytravel_active);
                img_myTravel.setOnClickListener(null);
                break;
            case view_destination:
                txt_destination.setTextColor(getResources().getColor(R.color.colorGreen));
                img_destination.setImageResource(R.mipmap.destination_active);
                img_destination.setOnClickListener(null);
                break;
        }
    }
}
