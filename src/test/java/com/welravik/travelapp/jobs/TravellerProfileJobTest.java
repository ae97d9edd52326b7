/*
 * Opens another traveller's profile by tapping an avatar, first in a city's photo grid in
 * DestinationsActivity and then on a post in ChatActivity, and checks the shown name, fragment
 * class and details. row makes a list item exist by waiting for the adapter and forcing a layout,
 * and waitForName checks the name view of whichever activity it is given. Each test ends with
 * assertMyProfileStillMine, which follows the bottom bar's profile tab and expects the logged-in
 * traveller's own name.
 */
package com.welravik.travelapp.jobs;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.views.activities.ChatActivity;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.ProfileActivity;
import com.welravik.travelapp.views.fragments.Profile;
import com.welravik.travelapp.views.fragments.ProfileViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another traveller's profile, from an avatar in a city's photo grid or on a post; the
 * logged-in traveller's own profile stays theirs afterwards.
 */
public class TravellerProfileJobTest extends JobTestBase {

    /**
     * Takes the activity as an argument because the profile opens inside different activities; the
     * null check covers the time before the profile view exists.
     */
    private static void waitForName(final FragmentActivity activity, final String name) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView txt = view(activity, R.id.profileFragment_txt_name);
                return txt != null && name.equals(txt.getText().toString());
            }
        });
    }

    /**
     * Waits until the adapter has more than position items, then lays the list out at 480 by 1600
     * pixels, because a RecyclerView creates view holders only during layout; a row outside that
     * height has no holder and the lookup gives null.
     */
    private static View row(final FragmentActivity activity, int listId, final int position) {
        final RecyclerView list = view(activity, listId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > position;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the profile tab from the bottom bar of the given screen. */
    private static void assertMyProfileStillMine(FragmentActivity from) {
        view(from, R.id.bottomBar_lLayout_profile).performClick();
        Intent tab = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity only gives the recorded intent, so the profile activity is built
        // from it here and checked for the logged-in traveller's name.
        waitForName(Robolectric.buildActivity(ProfileActivity.class, tab).setup().get(), "Lina Haddad");
    }

    @Test
    public void anAvatarInACityGridOpensThatTravellersProfile() {
        logIn();
        Intent city = new Intent(RuntimeEnvironment.getApplication(), DestinationsActivity.class);
        city.putExtra("city_name", "Amman");
        city.putExtra("city_id", "1");
        DestinationsActivity activity = Robolectric.buildActivity(DestinationsActivity.class, city).setup().get();
        // the newest photo of Amman, the street art one, is Omar's
        row(activity, R.id.recyclerView_country, 0).findViewById(R.id.acountry_avatar_img).performClick();

        waitForName(activity, "Omar Saleh");
        // Here the profile fills main_fragment as a Profile, whereas the chat screen puts a
        // ProfileViewFragment into baseActivity_container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof Profile);
        assertEquals("@omar", ((TextView) view(activity, R.id.profileFragment_txt_userName)).getText().toString());
        assertEquals("6", ((TextView) view(activity, R.id.profileFragment_btn_shareCount)).getText().toString());
        assertMyProfileStillMine(activity);
    }

    @Test
    public void anAvatarOnAPostOpensThatTravellersProfile() {
        logIn();
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // row 0 holds the filter and "add post"; row 1 is Jordan's newest question, Omar's
        row(activity, R.id.chatFragment_RecyclerView, 1).findViewById(R.id.chatItem_img_userImg).performClick();

        waitForName(activity, "Omar Saleh");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.baseActivity_container) instanceof ProfileViewFragment);
        assertEquals("Weekend traveller with a camera.",
                ((TextView) view(activity, R.id.profileFragment_txt_description)).getText().toString());
        assertMyProfileStillMine(activity);
    }
}
