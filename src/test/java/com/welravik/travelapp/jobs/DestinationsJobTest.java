/*
 * Covers the main DestinationsActivity screen: the city list with its counts and pull to refresh,
 * the search filter, and the cities map with its GPS alert and marker bubbles. It also covers
 * saving a city's photos for offline use and recreating or finishing the screen. Helpers read row
 * text and the resource behind the download icon, start a refresh by calling the listener that
 * SwipeRefreshLayout holds, and open the map with GPS and a location fix faked through Robolectric
 * shadows. The offline tests save through saveForOffline, then read DataBaseHandler and the files
 * its records point to.
 */
package com.welravik.travelapp.jobs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.database.DataBaseHandler;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.ProfileActivity;
import com.welravik.travelapp.views.fragments.CitiesMapFragment;
import com.welravik.travelapp.views.fragments.ImagePreviewFragment;
import com.welravik.travelapp.views.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse, search, the map of destinations and saving a city for offline use. */
public class DestinationsJobTest extends DestinationsTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Reads, through Robolectric's drawable shadow, the resource id the icon's background was
        // created from, so tests can tell download from done_download.
        return shadowOf(row.findViewById(R.id.download_img).getBackground()).getCreatedFromResId();
    }

    /** Pulls the list down: what SwipeRefreshLayout hands its listener at the end of the gesture. */
    private static SwipeRefreshLayout pullToRefresh(DestinationsActivity activity) throws Exception {
        SwipeRefreshLayout swipe = view(activity, R.id.swipelayout);
        // Reads the private mListener field by reflection and calls onRefresh, as the widget does
        // at the end of a pull. This depends on that field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    @Test
    public void browseShowsTheCitiesAndPullToRefreshReloadsThem() throws Exception {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        final RecyclerView list = view(activity, R.id.mainRecyclerView);
        assertEquals("Amman", text(row(list, 0), R.id.country_tv));
        // rate_tv holds the city's photo count: 12 for Amman and 2 for Paris.
        assertEquals("12", text(row(list, 0), R.id.rate_tv));
        assertEquals("Paris", text(row(list, 2), R.id.country_tv));
        assertEquals("2", text(row(list, 2), R.id.rate_tv));
        pass(1000);
        // After a second, the city image has loaded as a bitmap.
        assertTrue(row(list, 0).findViewById(R.id.country_img).getBackground() instanceof BitmapDrawable);

        share("3", 1); // another photo of Paris
        SwipeRefreshLayout swipe = pullToRefresh(activity);
        // The refresh must reload the counts, taking Paris from 2 to 3, and leave the spinner off.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "3".equals(text(row(list, 2), R.id.rate_tv));
            }
        });
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void theSearchBoxFiltersTheCities() {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        RecyclerView list = view(activity, R.id.mainRecyclerView);
        EditText search = view(activity, R.id.searchview_editText);
        search.setText("DUB");
        // The search ignores case: DUB keeps Dubai alone, and clearing the search brings all 3
        // back.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Dubai", text(row(list, 0), R.id.country_tv));
        search.setText("");
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void theMapShowsTheCitiesAndABubbleOpensThePhoto() throws Exception {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // GPS off: the alert, and the list stays
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the map icon shows the enable_gps alert instead of the map, and its OK
        // button leaves MainFragment in place.
        view(activity, R.id.toolbar_map).performClick();
        settle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.enable_gps), ((TextView) alert.findViewById(R.id.alert_ok_tv)).getText().toString());
        alert.findViewById(R.id.alert_ok_bt).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MainFragment);

        MapView map = openMap(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof CitiesMapFragment);
        List<Marker> markers = markers(map);
        assertEquals(4, markers.size()); // where I am, and the three cities
        // The user's own marker, at index 0, carries no snippet.
        assertNull(markers.get(0).getSnippet());

        ((EditText) view(activity, R.id.searchview_editText)).setText("par");
        // After "par" the second marker is hidden and the fourth, Paris, stays visible.
        assertFalse(markers.get(1).isVisible());
        assertTrue(markers.get(3).isVisible());
        // the camera now stands on Paris: tap its marker, then its bubble
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart, 5 pixels above the centre, hit the centred
        // Paris marker; its bubble then appears as the map's first child.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f - 5, 0));
        View bubble = map.getChildAt(0);
        assertNotNull(bubble);
        bubble.performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof ImagePreviewFragment);
    }

    @Test
    public void theDownloadIconSavesTheCityForOfflineUse() {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        final RecyclerView list = view(activity, R.id.mainRecyclerView);
        // Saving Dubai, row 1, switches its icon to done_download.
        saveForOffline(list, 1);
        assertEquals(R.mipmap.done_download, icon(row(list, 1)));

        DataBaseHandler database = DataBaseHandler.getInstance(activity);
        // Opens the database for reading before it is queried.
        database.getReadableDB();
        List<OfflineResponse.ImageDetail> saved = database.getImageDetails();
        assertEquals(3, saved.size()); // Dubai's three posts
        // Every saved record belongs to city 2, each of its photo files is non-empty, and the
        // poster's avatar file exists.
        for (OfflineResponse.ImageDetail detail : saved) {
            assertEquals("2", detail.getCityId());
            for (String path : detail.getFilePaths())
                assertTrue(path, new File(path).length() > 0);
            assertTrue(new File(detail.getUserImagePath()).exists());
        }
        // Photos are stored under AppManager.getCityImagesDir() with the media's file name.
        assertTrue(new File(AppManager.getCityImagesDir(), "dubai_13_b.jpg").exists());
    }

    @Test
    public void theSavedCityKeepsItsDoneIconAfterACityAndARefresh() throws Exception {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        final RecyclerView list = view(activity, R.id.mainRecyclerView);
        saveForOffline(list, 1);

        // Opening Amman and coming back rebuilds the list; Dubai keeps the done icon and Amman
        // still shows download.
        row(list, 0).performClick();
        settle();
        activity.onBackPressed();
        settle();
        final RecyclerView back = view(activity, R.id.mainRecyclerView);
        assertEquals(R.mipmap.done_download, icon(row(back, 1)));
        assertEquals(R.mipmap.download, icon(row(back, 0)));

        // The refresh counts as done once the adapter is replaced, and the done icon must survive
        // it.
        final RecyclerView.Adapter before = back.getAdapter();
        pullToRefresh(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return back.getAdapter() != before;
            }
        });
        assertEquals(R.mipmap.done_download, icon(row(back, 1)));
    }

    @Test
    public void aCityWithoutPhotosOnlyShowsAToast() throws Exception {
        // a city that nobody has shared a photo of yet
        JsonObject seed = seed();
        // Petra is added to the cities with no posts, so the list grows to 4.
        JsonObject petra = new JsonParser().parse("{\"id\":\"4\",\"city_name\":\"Petra\",\"city_image\":\"media/city_petra.jpg\","
                + "\"gps\":\"30.32,35.44\",\"country_id\":\"1\"}").getAsJsonObject();
        seed.getAsJsonArray("cities").add(petra);
        withSeed(seed, new Runnable() {
            public void run() {
                logIn();
                DestinationsActivity activity = openDestinations(4);
                RecyclerView list = view(activity, R.id.mainRecyclerView);
                // With 0 photos, the download tap only shows the toast, whose text is given as it
                // stands. The icon stays, and getImageDetails returns null because nothing was
                // stored.
                assertEquals("0", text(row(list, 3), R.id.rate_tv));
                row(list, 3).findViewById(R.id.download_img).performClick();
                settle();
                assertEquals("لا توجد صور", ShadowToast.getTextOfLatestToast());
                assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.download_img).getVisibility());
                DataBaseHandler database = DataBaseHandler.getInstance(activity);
                database.getReadableDB();
                assertNull(database.getImageDetails());
            }
        });
    }

    /** DestinationsActivity as the bottom bar starts it, its controller kept, once its cities are in. */
    private static ActivityController<DestinationsActivity> startDestinations() {
        // setup() takes the activity through to resumed. The controller is returned after all 3
        // cities are in, so a test can recreate and destroy the screen.
        ActivityController<DestinationsActivity> controller = Robolectric.buildActivity(DestinationsActivity.class).setup();
        final RecyclerView list = view(controller.get(), R.id.mainRecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
            }
        });
        return controller;
    }

    /** GPS on with a fix in Amman, then the map icon. */
    private static MapView openMap(DestinationsActivity activity) {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS, the fine-location permission and a last known fix are all set before the tap, so
        // the map can find the user's position when it opens.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.95);
        here.setLongitude(35.91);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        view(activity, R.id.toolbar_map).performClick();
        settle();
        return view(activity, R.id.mapView);
    }

    @Test
    public void theCitiesComeBackWhenTheScreenIsRecreatedAndLoggingInAgainClosesIt() {
        logIn();
        ActivityController<DestinationsActivity> controller = startDestinations();
        // recreate() yields a new activity instance, whose list must load its 3 cities again.
        DestinationsActivity activity = controller.recreate().get();
        final RecyclerView list = view(activity, R.id.mainRecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
            }
        });
        // loginAgain on ProfileActivity shows an alert; confirming it finishes this screen, and
        // once it is destroyed the static myDestinationActivity is null.
        Robolectric.buildActivity(ProfileActivity.class).setup().get().loginAgain();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_bt).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertNull(DestinationsActivity.myDestinationActivity);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aBubbleShowsItsCityPhotoAloneAndInItsShape() throws Exception {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        MapView map = openMap(activity);
        markers(map); // the map is ready and its markers are in
        for (String city : new String[] {"par", "dub"}) {
            ((EditText) view(activity, R.id.searchview_editText)).setText(city);
            // Opens Paris's bubble and then Dubai's. The second bubble must hold its own picture
            // alone, so only one child is left.
            touch(map, map.getWidth() / 2f, map.getHeight() / 2f - 5);
            pass(1000);
        }
        ViewGroup photo = map.getChildAt(0).findViewById(R.id.map_img_layout);
        assertEquals(1, photo.getChildCount());
        ViewGroup.LayoutParams size = photo.getChildAt(0).getLayoutParams();
        // The picture keeps a 320 by 200 shape, a ratio of 1.6, within 0.02.
        assertEquals(320f / 200f, (float) size.width / size.height, 0.02f);
    }

    @Test
    public void aRowReusedFromTheSavedCityShowsTheDownloadIcon() {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        RecyclerView list = view(activity, R.id.mainRecyclerView);
        saveForOffline(list, 1);
        EditText search = view(activity, R.id.searchview_editText);
        // Filtering to dub puts Dubai at row 0 with the done icon. Clearing the search gives that
        // row view to Amman, which must show download again, while only row 1 keeps done.
        search.setText("dub");
        assertEquals(R.mipmap.done_download, icon(row(list, 0)));
        search.setText("");
        assertEquals(R.mipmap.download, icon(row(list, 0)));
        assertEquals(R.mipmap.done_download, icon(row(list, 1)));
        assertEquals(R.mipmap.download, icon(row(list, 2)));
    }

    @Test
    public void aSecondCityTappedWhileTheFirstIsPendingIsTheOnlyOneSaved() {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        RecyclerView list = view(activity, R.id.mainRecyclerView);
        // Amman's download is tapped, then Dubai's before Amman's reply arrives. After 3 seconds
        // only Dubai is marked done, and all three stored records belong to city 2.
        row(list, 0).findViewById(R.id.download_img).performClick(); // Amman's reply not in yet
        saveForOffline(list, 1);
        pass(3000);
        assertEquals(R.mipmap.download, icon(row(list, 0)));
        assertEquals(R.mipmap.done_download, icon(row(list, 1)));
        DataBaseHandler database = DataBaseHandler.getInstance(activity);
        database.getReadableDB();
        List<OfflineResponse.ImageDetail> saved = database.getImageDetails();
        assertEquals(3, saved.size());
        for (OfflineResponse.ImageDetail detail : saved)
            assertEquals("2", detail.getCityId());
    }
}
