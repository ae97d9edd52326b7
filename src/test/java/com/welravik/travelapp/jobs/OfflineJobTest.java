/*
 * Robolectric tests of the destinations screen with no network. Each test logs in, saves row 1 of
 * the three-city list for offline use, cuts the connection and builds a new DestinationsActivity,
 * then waits until the main list's adapter is OffLineMainScreenAdapter before asserting. From
 * there the tests walk the saved city's grid, the image and video previews and the rating screen,
 * checking that the rating screen is read-only and that saved media keep file URIs after the
 * network returns. They also check that recycled rows and cells do not carry another item's icon
 * or photo. openSavedOffline and openSavedVideo build the starting states the later tests share,
 * and screen reads whatever fragment sits in R.id.main_fragment.
 */
package com.welravik.travelapp.jobs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.adapters.OffLineMainScreenAdapter;
import com.welravik.travelapp.controllers.adapters.OfflineCountryAdapter;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.fragments.ImagePreviewFragment;
import com.welravik.travelapp.views.fragments.RatingFragment;
import com.welravik.travelapp.views.fragments.VideoPreviewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline, the saved city, its photos and the rating screen, read-only. */
public class OfflineJobTest extends DestinationsTestBase {

    /**
     * Returned as an Object so each test can check its type with instanceof; findFragmentById
     * gives null when nothing is attached, which fails every instanceof assert.
     */
    private static Object screen(DestinationsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    @Test
    public void offlineTheSavedCityItsPhotosAndTheirRatingsShow() {
        logIn();
        // The offline list is later expected to hold the same three rows, with row 1 (Dubai, as
        // the search below shows) the only saved one.
        DestinationsActivity online = openDestinations(3);
        final RecyclerView onlineList = view(online, R.id.mainRecyclerView);
        saveForOffline(onlineList, 1);
        pass(500); // the covers of the city list are saved too

        goOffline();
        // A new activity is built after goOffline so the whole screen is set up from scratch
        // without a network, not carried over from the online one.
        final DestinationsActivity activity = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        final RecyclerView list = view(activity, R.id.mainRecyclerView);
        // The offline adapter is not asserted right after setup; the test first waits until it is
        // attached.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() instanceof OffLineMainScreenAdapter;
            }
        });
        assertEquals(3, list.getAdapter().getItemCount());
        // download_img marks a saved city: it is hidden on row 0, which was not saved, and shown
        // on row 1, the saved one.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.download_img).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.download_img).getVisibility());

        row(list, 0).performClick(); // Amman was not saved
        settle();
        // The exact text of the toast shown for a city with nothing saved.
        assertEquals("لا توجد صور", ShadowToast.getTextOfLatestToast());

        ((EditText) view(activity, R.id.searchview_editText)).setText("dub");
        // Filtering applies at once on setText: "dub" leaves only the saved city, so row 0 is now
        // Dubai.
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        settle();
        RecyclerView grid = view(activity, R.id.recyclerView_country);
        // Opening the saved city swaps in OfflineCountryAdapter; its three cells put the video
        // post first, and cell 2 carries the 5.0 rating.
        assertTrue(grid.getAdapter() instanceof OfflineCountryAdapter);
        assertEquals("Dubai", ((TextView) view(activity, R.id.toolbar_title)).getText().toString());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("5.0", ((TextView) row(grid, 2).findViewById(R.id.acountry_rate_tv)).getText().toString());

        row(grid, 2).performClick(); // the Marina walk, two pictures
        settle();
        assertTrue(screen(activity) instanceof ImagePreviewFragment);
        ViewPager pager = view(activity, R.id.preview_viewpager);
        // One pager page per picture, so two for this post.
        assertEquals(2, pager.getAdapter().getCount());
        ((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();
        settle();
        // Tapping the image inside the first page (child 0 of page 0) replaces the preview with
        // the rating screen for that post.
        assertTrue(screen(activity) instanceof RatingFragment);
        assertEquals("Rating 5.0", ((TextView) view(activity, R.id.rating_tv)).getText().toString());
        assertEquals("Marina walk", ((TextView) view(activity, R.id.rating_avatar_tv)).getText().toString());
        // The saved record brings one comment with it.
        assertEquals(1, ((RecyclerView) view(activity, R.id.rating_recycler)).getAdapter().getItemCount());
        // read-only: no comment box, and the stars don't move
        assertEquals(View.GONE, view(activity, R.id.comment_layout).getVisibility());
        SimpleRatingBar stars = view(activity, R.id.ratingBar);
        // A non-zero width shows the bar was laid out, so the touch below lands on a real area and
        // not on an empty view.
        assertTrue(stars.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // A 50 ms tap near the bar's left edge; the rating must still read 5.0 afterwards.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(5.0f, stars.getRating(), 0.01f);
    }

    /** Dubai saved, the network gone, and the destinations opened again with the saved city. */
    private DestinationsActivity openSavedOffline() {
        // Same starting state as the first test, condensed: row 1 of the three-city list is saved,
        // then the network goes and a new activity is built offline.
        logIn();
        saveForOffline((RecyclerView) view(openDestinations(3), R.id.mainRecyclerView), 1);
        pass(500); // its photos are saved too
        goOffline();
        DestinationsActivity activity = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        final RecyclerView list = view(activity, R.id.mainRecyclerView);
        // Returns only once the offline adapter is attached, so callers can click rows straight
        // away.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() instanceof OffLineMainScreenAdapter;
            }
        });
        return activity;
    }

    /** Dubai saved, the network gone, and its video (the first cell) opened full screen. */
    private DestinationsActivity openSavedVideo() {
        DestinationsActivity activity = openSavedOffline();
        RecyclerView list = view(activity, R.id.mainRecyclerView);
        // Row 1 is the saved city, and in its grid cell 0 is the video post.
        row(list, 1).performClick();
        settle();
        row((RecyclerView) view(activity, R.id.recyclerView_country), 0).performClick();
        settle();
        // Fails here if cell 0 did not open the video preview, so a later failure can't be blamed
        // on the wrong screen.
        assertTrue(screen(activity) instanceof VideoPreviewFragment);
        return activity;
    }

    @Test
    public void aTapOnTheSavedVideoOpensOneRatingScreen() {
        DestinationsActivity activity = openSavedVideo();
        // Counted before the touch: the assert below needs exactly one new back stack entry, so a
        // rating screen pushed twice fails.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        touch(view(activity, R.id.videoview), 10, 10);
        settle();
        assertTrue(screen(activity) instanceof RatingFragment);
        assertEquals(entries + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theSavedVideoAndItsRatingStaySavedOnesWhenTheNetworkComesBack() {
        DestinationsActivity activity = openSavedVideo();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity shadow now reports a connected Wi-Fi network, while the video preview
        // opened offline stays on screen.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        touch(view(activity, R.id.videoview), 10, 10);
        settle();
        assertTrue(screen(activity) instanceof RatingFragment);
        // the saved record, read-only
        assertEquals(View.GONE, view(activity, R.id.comment_layout).getVisibility());
        // Only the prefix is checked; the saved value after it is not pinned here.
        assertTrue(((TextView) view(activity, R.id.rating_tv)).getText().toString().startsWith("Rating "));

        // back to the video, its view made anew
        activity.getSupportFragmentManager().popBackStackImmediate(VideoPreviewFragment.class.getName(), 0);
        // popBackStackImmediate with the class name and flag 0 pops the entries above that named
        // entry and keeps it, so the video preview shows again with a new view.
        settle();
        assertTrue(screen(activity) instanceof VideoPreviewFragment);
        // The new VideoView must still play the local saved file (a file: URI), although the
        // connection is back.
        assertTrue(shadowOf((VideoView) view(activity, R.id.videoview)).getVideoURIString().startsWith("file:"));
    }

    @Test
    public void offlineWithNothingSavedShowsAToastAndSearchDoesNothing() {
        // Nothing is saved in this test: it logs in and goes offline straight away.
        logIn();
        goOffline();
        DestinationsActivity activity = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        // The empty state is reported by a toast, so the test waits for any toast to appear before
        // checking its text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("لا توجد بيانات", ShadowToast.getTextOfLatestToast());
        // The list stays empty, and filtering the empty list with "d" still yields zero rows.
        assertEquals(0, ((RecyclerView) view(activity, R.id.mainRecyclerView)).getAdapter().getItemCount());
        ((EditText) view(activity, R.id.searchview_editText)).setText("d");
        assertEquals(0, ((RecyclerView) view(activity, R.id.mainRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aSavedPhotoOpensWhenTheNetworkIsBack() {
        DestinationsActivity activity = openSavedOffline();
        RecyclerView list = view(activity, R.id.mainRecyclerView);
        row(list, 1).performClick(); // Dubai
        settle();
        // The network comes back only after the saved grid opened offline; the saved photo at cell
        // 2 must still open with both pictures.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        row((RecyclerView) view(activity, R.id.recyclerView_country), 2).performClick();
        settle();
        assertTrue(screen(activity) instanceof ImagePreviewFragment);
        assertEquals(2, ((ViewPager) view(activity, R.id.preview_viewpager)).getAdapter().getCount());
    }

    @Test
    public void offlineARowReusedFromTheSavedCityHidesTheDoneIcon() {
        DestinationsActivity activity = openSavedOffline();
        RecyclerView list = view(activity, R.id.mainRecyclerView);
        EditText search = view(activity, R.id.searchview_editText);
        search.setText("dub");
        // With "dub" the saved city lands in row 0, so that row shows the done icon.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.download_img).getVisibility());
        search.setText("");
        // After clearing the search, the reused row 0 holds Amman again and must hide the icon,
        // while the saved city moves back to row 1 and shows it.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.download_img).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.download_img).getVisibility());
    }

    @Test
    public void anOfflineCellRecycledFromTheVideoShowsItsOwnPhoto() {
        DestinationsActivity activity = openSavedOffline();
        RecyclerView list = view(activity, R.id.mainRecyclerView);
        row(list, 1).performClick();
        settle();
        RecyclerView grid = view(activity, R.id.recyclerView_country);
        // Holders of the visible cells: 0 is the video, 1 a photo.
        RecyclerView.ViewHolder video = grid.getChildViewHolder(row(grid, 0));
        RecyclerView.ViewHolder photo = grid.getChildViewHolder(row(grid, 1));
        // The video cell's image view is kept to see what it shows once the holder is bound to the
        // photo.
        ImageView cell = video.itemView.findViewById(R.id.acountry_img);
        // scrolling hands the video's cell to a photo
        grid.getAdapter().bindViewHolder(video, 1);
        // Calling bindViewHolder directly does what recycling does: the video's holder now binds
        // the photo at 1, and the photo's holder binds the video at 0.
        grid.getAdapter().bindViewHolder(photo, 0);
        // A null drawable right after rebinding shows that no picture from the video binding was
        // left in the image view.
        assertNull(cell.getDrawable());
    }
}
