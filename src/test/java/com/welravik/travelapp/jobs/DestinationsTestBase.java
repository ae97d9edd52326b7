/*
 * Gives the destination tests shared helpers built on JobTestBase's waiting tools: opening
 * DestinationsActivity until its list holds a given number of cities, laying out that RecyclerView
 * so its rows exist, saving a row for offline use, moving the main looper on in steps, posting
 * photos through MyController, cutting the network, and reading the map's markers. Each helper
 * that waits polls a Callable through waitFor, so it returns only once its condition holds.
 * Callers open the activity first and then pass its list to row and saveForOffline.
 */
package com.welravik.travelapp.jobs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.views.activities.DestinationsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rx.functions.Action0;
import rx.functions.Action1;

import static org.robolectric.Shadows.shadowOf;

/** What the destination jobs share: the city list as the bottom bar opens it, and a look at its screens. */
abstract class DestinationsTestBase extends JobTestBase {

    /** DestinationsActivity as the bottom bar starts it, once its city list is in (online). */
    protected DestinationsActivity openDestinations(final int cities) {
        // setup() runs create, start and resume before the list is looked up, so the view exists
        // even though its adapter may still be empty.
        final DestinationsActivity activity = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        final RecyclerView list = view(activity, R.id.mainRecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The check is for equality, not for at least: with cities set to 3, the wait ends
                // only when the adapter reports exactly 3 items, and a null adapter counts as not
                // ready yet.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == cities;
            }
        });
        return activity;
    }

    /** Lays the list out on a phone-sized screen and gives its row at the position. */
    protected static View row(RecyclerView list, int position) {
        // Rows exist only after a layout pass, so the list is measured to exactly 1080 by 1800
        // pixels first; a row that would fall below that height is not laid out, and
        // findViewByPosition returns null for it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Taps the row's download icon and waits until the save is done and the icon is back. */
    protected static void saveForOffline(final RecyclerView list, final int position) {
        row(list, position).findViewById(R.id.download_img).performClick();
        // Each poll calls row again, so the icon is read from a fresh layout rather than from the
        // view that was clicked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(list, position).findViewById(R.id.download_img).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Lets time pass on the main looper too: image loads hand their bitmaps on after a short delay. */
    protected static void pass(int millis) {
        // Time moves in 50 ms steps, so pass(120) runs two steps and idles the looper for 100 ms,
        // while any value under 50 runs no steps at all; the 10 ms real sleep in each step gives
        // work on other threads time to hand its results to the looper.
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Another traveller shares photos to the city through the app's own upload, as MyTravel does. */
    protected static void share(String cityId, final int photos) throws Exception {
        // One 8 by 8 JPEG is written to a temp file and reused for every post, and each post is a
        // separate upload of that single file with media type 1, so share(id, 3) makes three
        // posts.
        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        for (int i = 0; i < photos; i++)
            upload(cityId, Collections.singletonList(photo), 1);
    }

    /** One post of the files with the given media type (1 photos, 2 a video) through the app's own upload. */
    static void upload(String cityId, List<File> files, int type) {
        // A one-element array lets the anonymous completion callback set a flag that the poll
        // below can read.
        final boolean[] done = new boolean[1];
        MyController.getInstance(null).addImage(cityId, "1", "Shared", "31.95,35.93", files, type, null)
                .subscribe(new Action1<Void>() {
                    public void call(Void v) {
                    }
                }, new Action1<Throwable>() {
                    // An upload error fails the test by being rethrown as an AssertionError.
                    public void call(Throwable e) {
                        throw new AssertionError(e);
                    }
                }, new Action0() {
                    public void call() {
                        done[0] = true;
                    }
                });
        // Only completion ends the wait; values passed to onNext are ignored.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    protected static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a disconnected Wi-Fi network as the active one, so code that asks
        // ConnectivityManager sees no connection.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** The markers the map stand-in keeps, in the order the screen added them. */
    @SuppressWarnings("unchecked")
    protected static List<Marker> markers(MapView mapView) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback, so settle runs before the field is read; if the
        // callback has not fired by then, map[0] stays null and reading the field throws.
        mapView.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        settle();
        // The list is read by reflection from the GoogleMap field named markers; getDeclaredField
        // throws NoSuchFieldException when no such field exists.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map[0]);
    }
}
