/*
 * Walks the capture-and-share flow of MyTravelActivity end to end. A logged-in user reaches it
 * from the Destinations bottom bar, picks a photo or video, fills in comment, type and location on
 * PhotoCommentFragment, and posts; the tests then ask the backend's city_explore call for the
 * city's newest photo. openMyTravel, openShareScreen, locateHere, fillIn and post are steps meant
 * to run in that order. cityPhotos is read before and after a submit to prove whether anything was
 * sent. Shared state includes the picture field, the CashManager singleton, the static
 * PhotoCommentFragment.Gps and the location and package shadows.
 */
package com.welravik.travelapp.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.mlsdev.rximagepicker.HiddenActivity;
import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.MyTravelActivity;
import com.welravik.travelapp.views.fragments.CountryFragment;
import com.welravik.travelapp.views.fragments.MarkedMapFragment;
import com.welravik.travelapp.views.fragments.PhotoCommentFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share travel photos or a video to a city, pick its location on a map, share to social networks. */
public class MyTravelJobTest extends JobTestBase {

    /**
     * Set by openShareScreen to the JPEG the picker hands back, and read later to compare its size
     * with what a share intent streams.
     */
    private File picture;

    /** Logged in, through Destinations (which keeps the cities) and tab 2, to the capture screen. */
    private MyTravelActivity openMyTravel() {
        logIn();
        DestinationsActivity destinations = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        // The wait ends once Destinations has stored a countries_map entry in CashManager;
        // withNoCitiesKeptASubmitSendsNothing skips this step and expects no upload.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CashManager.getInstance().getData("countries_map") != null;
            }
        });
        view(destinations, R.id.bottomBar_lLayout_myTravel).performClick();
        // The intent the tab started is reused to build MyTravelActivity, so any extras
        // Destinations put on it reach the capture screen.
        Intent next = shadowOf(destinations).getNextStartedActivity();
        return Robolectric.buildActivity(MyTravelActivity.class, next).setup().get();
    }

    /** The photo or video button, then "browse" in its list. */
    private static void browse(MyTravelActivity travel, int button) {
        view(travel, button).performClick();
        // The photo and video buttons open a dialog whose list is found by searching its decor
        // view; position 1, the second entry, is browse, and getChildAt(1) needs that list to have
        // laid out its rows.
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(list.getChildAt(1), 1, 1);
    }

    /** A photo picked from the gallery, then next: the share screen with its types loaded. */
    private MyTravelActivity openShareScreen() throws IOException {
        return openShareScreen(openMyTravel());
    }

    private MyTravelActivity openShareScreen(final MyTravelActivity travel) throws IOException {
        browse(travel, R.id.myTravel_btn_photo);
        // Browsing starts the image picker's HiddenActivity; building it from that intent lets it
        // start its own activity for result, which then gets RESULT_OK back with a file URI.
        HiddenActivity picker = Robolectric.buildActivity(HiddenActivity.class,
                shadowOf(travel).getNextStartedActivity()).setup().get();
        // A 40 by 30 JPEG written to the cache dir is the file the picker returns.
        picture = new File(travel.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The wait makes sure the click on next lands only after the button has turned enabled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(travel, R.id.myTravel_btn_next).isEnabled();
            }
        });
        view(travel, R.id.myTravel_btn_next).performClick();
        waitForTypes(travel);
        return travel;
    }

    private static void waitForTypes(final MyTravelActivity travel) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // types_layout is null until the share screen is in place, and three children mean
                // the types have loaded; the tests then pick a type by child index 0 or 1.
                return view(travel, R.id.types_layout) != null
                        && ((ViewGroup) view(travel, R.id.types_layout)).getChildCount() == 3;
            }
        });
    }

    private static LocationManager gps(Context context, boolean on) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Switching the GPS provider through the shadow lets a test reach both the Please enable
        // GPS alert and the map; the manager is returned so that a last fix can be set on it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return manager;
    }

    /** The map row, where the device's last fix is the point, then back to the share screen. */
    private static void locateHere(MyTravelActivity travel) {
        // Permission and a last GPS fix at 31.95,35.93 are in place before the map row is clicked,
        // which is why the first test expects exactly that string as the photo's gps; without a
        // fix and without a tap, the map test shows back staying on the map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.95);
        here.setLongitude(35.93);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps(travel, true)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        view(travel, R.id.map_layout).performClick();
        settle();
        view(travel, R.id.toolbar_back_layout).performClick();
        settle();
    }

    private static Fragment shown(MyTravelActivity travel) {
        // The fragment now in baseActivity_container shows which step of the flow is on screen.
        return travel.getSupportFragmentManager().findFragmentById(R.id.baseActivity_container);
    }

    /** The city's photos as the app asks for them (city_explore), newest first. */
    private static List<CityPhotosResponse.ImageList> cityPhotos(String cityId) {
        // start is 0, the first page, so item 0 of the result is the newest photo; the call sends
        // the logged-in user's id and token, so logIn must have run first.
        HashMap<String, String> params = new HashMap<>();
        params.put("city_id", cityId);
        params.put("user_id", CashManager.getInstance().getUserInfo().getUserId());
        params.put("token", CashManager.getInstance().getUserInfo().getToken());
        params.put("start", "0");
        // The reply is kept in a one-element array so the anonymous listener can set it and the
        // poll below can see it.
        final Object[] reply = new Object[1];
        MyController.getInstance(RuntimeEnvironment.getApplication()).callApi(
                "http://backend.example/travel/public/index.php/city_explore", params, CityPhotosResponse.class,
                new OnResponseListener() {
                    public void onResponse(Object object) {
                        reply[0] = object;
                    }
                }, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return ((CityPhotosResponse) reply[0]).getResponseMsg().getResult().getImageList();
    }

    private static void post(final MyTravelActivity travel) {
        // A successful post closes the capture screen, so submit is followed by a wait on
        // isFinishing; tests that expect a rejected submit click and then settle instead.
        view(travel, R.id.photo_comment_submit_img).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return travel.isFinishing();
            }
        });
    }

    @Test
    public void sharingAPhotoToACityOpensItsPhotosWithTheNewOne() throws IOException {
        MyTravelActivity travel = openShareScreen();
        locateHere(travel);
        ((ViewGroup) view(travel, R.id.types_layout)).getChildAt(1).performClick();
        ((EditText) view(travel, R.id.photo_comment_ed)).setText("Rainbow street at night");
        post(travel);

        // After posting, the screen starts DestinationsActivity with city_id 1 in its extras, and
        // that activity opens on CountryFragment with Amman as its title.
        Intent city = shadowOf(travel).getNextStartedActivity();
        assertEquals(DestinationsActivity.class.getName(), city.getComponent().getClassName());
        assertEquals("1", city.getStringExtra("city_id"));
        DestinationsActivity photos = Robolectric.buildActivity(DestinationsActivity.class, city).setup().get();
        assertTrue(photos.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof CountryFragment);
        assertEquals("Amman", ((TextView) view(photos, R.id.toolbar_title)).getText().toString());

        // The backend keeps the comment and the 31.95,35.93 fix from locateHere, and names the
        // picked .jpg with a .jpeg ending.
        CityPhotosResponse.ImageList newest = cityPhotos("1").get(0);
        assertEquals("Rainbow street at night", newest.getDescription());
        assertEquals("31.95,35.93", newest.getGps());
        assertTrue(newest.getFile().endsWith(".jpeg"));
    }

    @Test
    public void aPostWithoutCommentLocationOrTypeShowsRedMarkersAndSendsNothing() throws IOException {
        MyTravelActivity travel = openShareScreen();
        // The newest id is read first, so the last assertion can show that the rejected submits
        // added no photo.
        String newest = cityPhotos("1").get(0).getImageId();
        view(travel, R.id.photo_comment_submit_img).performClick();
        settle();
        // With nothing filled in, all three red markers show.
        assertEquals(View.VISIBLE, view(travel, R.id.comment_red_img).getVisibility());
        assertEquals(View.VISIBLE, view(travel, R.id.mapping_red_img).getVisibility());
        assertEquals(View.VISIBLE, view(travel, R.id.types_red_img).getVisibility());

        ((EditText) view(travel, R.id.photo_comment_ed)).setText("No place yet");
        ((ViewGroup) view(travel, R.id.types_layout)).getChildAt(0).performClick();
        view(travel, R.id.photo_comment_submit_img).performClick();
        settle();
        // Once comment and type are set, only the location marker stays, and the screen stays
        // open.
        assertEquals(View.GONE, view(travel, R.id.comment_red_img).getVisibility());
        assertEquals(View.GONE, view(travel, R.id.types_red_img).getVisibility());
        assertEquals(View.VISIBLE, view(travel, R.id.mapping_red_img).getVisibility());
        assertFalse(travel.isFinishing());
        assertEquals(newest, cityPhotos("1").get(0).getImageId());
    }

    @Test
    public void aVideoIsUploadedAloneWithoutTheShareIcons() throws IOException {
        final MyTravelActivity travel = openMyTravel();
        browse(travel, R.id.myTravel_btn_video);
        ShadowActivity.IntentForResult pick = shadowOf(travel).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        File video = new File(travel.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // A few bytes saved as clip.mp4 are enough for the upload, and the server keeps the
            // .mp4 ending.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shadowOf(travel).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        waitForTypes(travel);
        // The Facebook share icon is hidden for a video.
        assertEquals(View.GONE, view(travel, R.id.facebook_share_img).getVisibility());

        locateHere(travel);
        ((ViewGroup) view(travel, R.id.types_layout)).getChildAt(0).performClick();
        ((EditText) view(travel, R.id.photo_comment_ed)).setText("The old town");
        post(travel);
        CityPhotosResponse.ImageList newest = cityPhotos("1").get(0);
        assertEquals("The old town", newest.getDescription());
        assertTrue(newest.getFile().endsWith(".mp4"));
    }

    @Test
    public void aPointTappedOnTheMapIsStoredAsLatLngAndBackWaitsForIt() throws IOException {
        MyTravelActivity travel = openShareScreen();
        // With GPS off, tapping the map row shows the alert and leaves the comment screen in
        // place.
        gps(travel, false);
        view(travel, R.id.map_layout).performClick();
        settle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Please enable GPS", ((TextView) alert.findViewById(R.id.alert_ok_tv)).getText().toString());
        assertTrue(shown(travel) instanceof PhotoCommentFragment);

        gps(travel, true);
        view(travel, R.id.map_layout).performClick();
        settle();
        // With no tap on the map and no last fix set, back keeps MarkedMapFragment and Gps stays
        // null.
        view(travel, R.id.toolbar_back_layout).performClick();
        settle();
        assertTrue(shown(travel) instanceof MarkedMapFragment);
        assertNull(PhotoCommentFragment.Gps);

        View map = view(travel, R.id.mapView);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (100,100), 50 ms apart, make one tap; back then returns to the
        // comment screen with Gps set.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        view(travel, R.id.toolbar_back_layout).performClick();
        settle();
        assertTrue(shown(travel) instanceof PhotoCommentFragment);
        // Gps must split into exactly two parts, and parseDouble throws NumberFormatException if
        // either part is not a number, which fails the test.
        String[] latLng = PhotoCommentFragment.Gps.split(",");
        assertEquals(2, latLng.length);
        Double.parseDouble(latLng[0]);
        Double.parseDouble(latLng[1]);
    }

    @Test
    public void theShownPhotoIsHandedOnToFacebookTwitterAndInstagram() throws IOException {
        MyTravelActivity travel = openShareScreen();
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // The Instagram package is installed in the shadow package manager, so its button starts
        // an activity rather than showing the missing-app toast.
        shadowOf(travel.getPackageManager()).installPackage(instagram);

        view(travel, R.id.facebook_share_img).performClick();
        // Facebook and Twitter each start an activity whose EXTRA_INTENT holds the send intent, so
        // the stream is read from that inner intent.
        Intent facebook = shadowOf(travel).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertNotNull(facebook.getParcelableExtra(Intent.EXTRA_STREAM));

        view(travel, R.id.twitter_share_img).performClick();
        Intent twitter = shadowOf(travel).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri tweeted = twitter.getParcelableExtra(Intent.EXTRA_STREAM);
        // A length equal to the picked file's shows that Twitter gets the photo on screen.
        assertEquals(picture.length(), new File(tweeted.getPath()).length());

        view(travel, R.id.instagram_share_img).performClick();
        Intent toInstagram = shadowOf(travel).getNextStartedActivity();
        assertEquals("com.instagram.android", toInstagram.getPackage());
        // Instagram is started directly, addressed to its package, with the same URI Twitter got.
        assertEquals(tweeted, toInstagram.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instagramMissingShowsAToast() throws IOException {
        MyTravelActivity travel = openShareScreen();
        // Clearing the started activities first lets the null check prove that the tap started
        // nothing.
        shadowOf(travel).clearNextStartedActivities();
        view(travel, R.id.instagram_share_img).performClick();
        assertEquals("Can't share on Instagram since it is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(travel).getNextStartedActivity());
    }

    /** Location, type and comment filled in. */
    private static void fillIn(MyTravelActivity travel) {
        // Used by tests whose submit should pass all three checks.
        locateHere(travel);
        ((ViewGroup) view(travel, R.id.types_layout)).getChildAt(1).performClick();
        ((EditText) view(travel, R.id.photo_comment_ed)).setText("Rainbow street at night");
    }

    @Test
    public void withNoCitiesKeptASubmitSendsNothing() throws IOException {
        logIn();
        // MyTravelActivity is built without going through Destinations, so that path's
        // countries_map wait and its intent are left out, while the login still holds.
        MyTravelActivity travel = openShareScreen(Robolectric.buildActivity(MyTravelActivity.class).setup().get());
        String newest = cityPhotos("1").get(0).getImageId();
        fillIn(travel);
        // Although comment, type and location are all set, the screen stays on
        // PhotoCommentFragment and the newest photo id does not change.
        view(travel, R.id.photo_comment_submit_img).performClick();
        settle();
        assertFalse(travel.isFinishing());
        assertTrue(shown(travel) instanceof PhotoCommentFragment);
        assertEquals(newest, cityPhotos("1").get(0).getImageId());
    }

    @Test
    public void aFailedUploadHidesTheProgressAndSaysWhy() throws IOException {
        MyTravelActivity travel = openShareScreen();
        fillIn(travel);
        // Opening a server socket on port 0 takes a free port, and closing it leaves nothing
        // listening there; both proxy port properties point to that port before the submit.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        view(travel, R.id.photo_comment_submit_img).performClick();
        settle();
        // After the failure the progress view is gone, the alert shows the noInternet string, and
        // the screen stays open.
        assertEquals(View.GONE, view(travel, R.id.photo_comment_progress).getVisibility());
        assertEquals(travel.getString(R.string.noInternet),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_tv)).getText().toString());
        assertFalse(travel.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // back on the capture screen, its thumbnails are decoded
    public void leavingBeforeTheUploadEndsKeepsTheAppGoing() throws IOException {
        final MyTravelActivity travel = openShareScreen();
        fillIn(travel);
        // The runnable's crashes, as collected by ChatJobTest.crashesOf, must come back as an
        // empty list.
        assertEquals(Collections.emptyList(), ChatJobTest.crashesOf(new Runnable() {
            public void run() {
                // Back is pressed right after submit and the pending fragment transactions run, so
                // the upload finishes after the comment screen has gone; the wait ends once the
                // server lists the comment on the newest photo.
                view(travel, R.id.photo_comment_submit_img).performClick();
                travel.onBackPressed();
                travel.getSupportFragmentManager().executePendingTransactions();
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return "Rainbow street at night".equals(cityPhotos("1").get(0).getDescription());
                    }
                });
                settle();
            }
        }));
        // The activity itself stays open while the comment fragment is no longer shown.
        assertFalse(travel.isFinishing());
        assertFalse(shown(travel) instanceof PhotoCommentFragment);
    }

    @Test
    @Config(qualifiers = "land")
    public void frontCameraPhotosAreMirroredOnceAndOneTooSmallStaysShown() throws IOException {
        MyTravelActivity travel = openMyTravel();
        List<File> photos = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            photos.add(new File(travel.getCacheDir(), "shot" + i + ".jpg"));
            try (FileOutputStream out = new FileOutputStream(photos.get(i))) {
                // Only the first shot is 640 by 480; the other three are 40 by 30.
                Bitmap.createBitmap(i == 0 ? 640 : 40, i == 0 ? 480 : 30, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // the first and the last are front camera shots; the last is narrower than the screen is high
        travel.addContentFragment(PhotoCommentFragment.newInstance(photos, Arrays.asList("true", "false", "false", "true"), 1), true);
        settle();
        ViewPager pager = view(travel, R.id.comment_viewpager);
        shownWhenSaved(pager);
        // The first photo's bytes, as they are after its page is first shown, are kept for the
        // later comparison.
        byte[] mirrored = Files.readAllBytes(photos.get(0).toPath());
        // Moving to page 3 and back makes page 0 be built again; equal bytes then mean the first
        // photo was not mirrored a second time.
        pager.setCurrentItem(3, false);
        shownWhenSaved(pager);
        pager.setCurrentItem(0, false); // the first page is built again
        shownWhenSaved(pager);
        assertArrayEquals(mirrored, Files.readAllBytes(photos.get(0).toPath()));
    }

    /** Waits until no page of the pager is saving, then checks that each page shows a picture. */
    private static void shownWhenSaved(final ViewPager pager) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Child 1 of a page is visible while that page is saving, so any page where it is
                // not GONE keeps the wait going; a pager with no children would pass the loop,
                // hence the count check.
                for (int i = 0; i < pager.getChildCount(); i++)
                    if (((ViewGroup) pager.getChildAt(i)).getChildAt(1).getVisibility() != View.GONE)
                        return false;
                return pager.getChildCount() > 0;
            }
        });
        // Child 0 of each page must be an ImageView holding a BitmapDrawable with a bitmap; any
        // other drawable type throws ClassCastException.
        for (int i = 0; i < pager.getChildCount(); i++)
            assertNotNull(((BitmapDrawable) ((ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getDrawable()).getBitmap());
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView in child order, or null when the
        // tree has none.
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    @Test
    public void leavingTheMapDisconnectsItsLocationClient() throws Exception {
        MyTravelActivity travel = openShareScreen();
        gps(travel, true);
        view(travel, R.id.map_layout).performClick();
        settle();
        Fragment map = shown(travel);
        assertTrue(map instanceof MarkedMapFragment);
        // The fragment is kept before back is pressed, so its client can still be read after it
        // has left the container.
        travel.onBackPressed();
        settle();
        assertTrue(shown(travel) instanceof PhotoCommentFragment);
        // mGoogleApiClient is read by reflection and must report not connected once the map has
        // been left.
        Field client = MarkedMapFragment.class.getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        assertFalse(((GoogleApiClient) client.get(map)).isConnected());
    }
}
