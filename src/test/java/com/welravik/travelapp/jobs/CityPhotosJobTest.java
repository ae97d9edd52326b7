/*
 * Checks a city's photo grid and photo map inside DestinationsActivity: opening a city from the
 * destinations list, paging ten photos at a time, ratings and badges, map markers with the search
 * filter and bubbles, TLS on city pages, and recycled cells keeping their own bitmap. openCity
 * taps a city row and waits for the grid's first photos. scrollUntil keeps scrolling to the end
 * until the grid reaches an exact size. openCityMap builds on openCity and switches from the city
 * screen to its photo map through the toolbar's left icon.
 */
package com.welravik.travelapp.jobs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.welravik.travelapp.R;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.fragments.CountryFragment;
import com.welravik.travelapp.views.fragments.PhotosMapFragment;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A city's photos, as a grid and on a map. */
public class CityPhotosJobTest extends DestinationsTestBase {

    /** Taps the city's row in the list and waits for its first page of photos. */
    private RecyclerView openCity(DestinationsActivity activity, int position) {
        // Taps the row and checks that CountryFragment replaced the list; the wait ends at the
        // first photo, not at a full page.
        row((RecyclerView) view(activity, R.id.mainRecyclerView), position).performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof CountryFragment);
        final RecyclerView grid = view(activity, R.id.recyclerView_country);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0;
            }
        });
        return grid;
    }

    /** Scrolls to the end of the grid until it holds that many photos. */
    private static void scrollUntil(final RecyclerView grid, final int photos) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls to the last photo, binds the grid through row, and lets 200 ms
                // pass for the next page. The count must equal photos exactly, so a grid that
                // overshoots never satisfies the wait.
                grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
                row(grid, 0);
                pass(200);
                return grid.getAdapter().getItemCount() == photos;
            }
        });
    }

    private static int badge(View cell) {
        // Returns the visibility constant of the verified badge, such as View.GONE or
        // View.VISIBLE.
        return cell.findViewById(R.id.userImage_img_verified).getVisibility();
    }

    @Test
    public void aCityShowsItsPhotosTenAtATimeWithRatingsAndAvatars() {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        RecyclerView grid = openCity(activity, 0);
        assertEquals("Amman", ((TextView) view(activity, R.id.toolbar_title)).getText().toString());
        // The first page holds 10 photos, laid out in two columns.
        assertEquals(10, grid.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // newest first: 12 by an unverified traveller, 10 by a verified one, none rated yet
        assertEquals("0", ((TextView) row(grid, 0).findViewById(R.id.acountry_rate_tv)).getText().toString());
        assertEquals(View.GONE, badge(row(grid, 0)));
        assertEquals(View.VISIBLE, badge(row(grid, 2)));

        // The second page brings the total to 12, so it adds two photos.
        scrollUntil(grid, 12);
        assertEquals("3.5", ((TextView) row(grid, 10).findViewById(R.id.acountry_rate_tv)).getText().toString());
        assertEquals("4.0", ((TextView) row(grid, 11).findViewById(R.id.acountry_rate_tv)).getText().toString());
        assertEquals(3, ((ViewGroup) row(grid, 11).findViewById(R.id.count)).getChildCount()); // three pictures
    }

    @Test
    public void pagingGoesOnPastTheSecondPage() throws Exception {
        logIn();
        // The shared photos raise Amman to 21, one more than two full pages.
        share("1", 9); // Amman: 21 photos

        RecyclerView grid = openCity(openDestinations(3), 0);
        // Reaching 20 fills the second page; reaching 21 proves that a third request is still
        // sent.
        scrollUntil(grid, 20);
        scrollUntil(grid, 21);
    }

    /** Amman's photos on the map. */
    private DestinationsActivity openCityMap() {
        logIn();
        DestinationsActivity activity = openDestinations(3);
        openCity(activity, 0);
        // On the city screen, the toolbar's left icon opens the photo map.
        view(activity, R.id.toolbar_left_icon).performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof PhotosMapFragment);
        return activity;
    }

    @Test
    public void clearingTheSearchShowsEveryPhotoAgain() throws Exception {
        DestinationsActivity activity = openCityMap();
        List<Marker> markers = markers((MapView) view(activity, R.id.mapView));
        ((EditText) view(activity, R.id.searchview_editText)).setText("Souk");
        ((EditText) view(activity, R.id.searchview_editText)).setText("");
        // After the search is set and then cleared, every marker must be visible again, the city
        // marker included; each marker's snippet is its failure message.
        for (Marker marker : markers)
            assertTrue(marker.getSnippet(), marker.isVisible());
    }

    @Test
    public void aPhotosBubbleHoldsItsPictureOnceHoweverOftenItOpens() {
        DestinationsActivity activity = openCityMap();
        ((EditText) view(activity, R.id.searchview_editText)).setText("Souk");
        // the camera now stands on the Souk photo: tap its marker twice
        final MapView map = view(activity, R.id.mapView);
        // A touch 5 pixels above the centre hits the centred marker and opens its bubble; the
        // second touch on the same spot must not add the picture again.
        touch(map, map.getWidth() / 2f, map.getHeight() / 2f - 5);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) map.getChildAt(0).findViewById(R.id.map_img_layout)).getChildCount() > 0;
            }
        });
        touch(map, map.getWidth() / 2f, map.getHeight() / 2f - 5);
        settle();
        assertEquals(1, ((ViewGroup) map.getChildAt(0).findViewById(R.id.map_img_layout)).getChildCount());
    }

    @Test
    public void theCityMapShowsThePhotosAndTheSearchFiltersThem() throws Exception {
        DestinationsActivity activity = openCityMap();
        List<Marker> markers = markers((MapView) view(activity, R.id.mapView));
        assertEquals(11, markers.size()); // the city, and its ten photos shown so far
        // Marker 7 is the photo that the Souk search below matches.
        assertEquals("http://travel-media.example/travel/public/media/amman_6_a.jpg", markers.get(7).getSnippet());

        ((EditText) view(activity, R.id.searchview_editText)).setText("Souk");
        // The city marker at index 0 stays visible through the search, and among the photo markers
        // only index 7 matches.
        assertTrue(markers.get(0).isVisible());
        for (int i = 1; i < markers.size(); i++)
            assertEquals(markers.get(i).getSnippet(), i == 7, markers.get(i).isVisible());
    }

    @Test
    public void aCitysPagesTravelOverTls() {
        logIn();
        scrollUntil(openCity(openDestinations(3), 0), 12);
        // After paging to 12 photos, no city_explore request may appear among the server's
        // cleartext paths; the path list is the failure message.
        assertFalse(server.cleartextPaths().toString(), server.cleartextPaths().toString().contains("city_explore"));
    }

    @Test
    public void aCellRecycledWhilePhotosLoadShowsItsOwnPhoto() {
        logIn();
        final RecyclerView grid = openCity(openDestinations(3), 0);
        final View first = grid.getChildAt(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The first cell's photo has loaded once its progress bar is GONE; its bitmap is
                // then kept for comparison.
                return first.findViewById(R.id.country_row_progressBar).getVisibility() == View.GONE;
            }
        });
        ImageView cell = first.findViewById(R.id.acountry_img);
        Bitmap shown = ((BitmapDrawable) cell.getBackground()).getBitmap();
        // a fast scroll down and back: the cell is bound to a photo still loading, then to its own again
        RecyclerView.ViewHolder holder = grid.getChildViewHolder(first);
        // Binding position 9 and then 0 on the same holder imitates reuse while 9's photo is still
        // loading. After 2 seconds, the late load must not have replaced 0's bitmap, which is
        // checked by identity.
        grid.getAdapter().bindViewHolder(holder, 9);
        grid.getAdapter().bindViewHolder(holder, 0);
        pass(2000);
        assertSame(shown, ((BitmapDrawable) cell.getBackground()).getBitmap());
    }
}
