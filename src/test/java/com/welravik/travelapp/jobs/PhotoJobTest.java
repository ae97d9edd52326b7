/*
 * Robolectric tests of a city's photo and video posts opened from DestinationsActivity. openCity
 * starts the activity with the city_name and city_id extras and waits for the grid. openRating
 * taps a cell, waits until every preview page has its image, taps the first page and waits for the
 * rating text; openVideos waits until each page holds its player. The rating tests drive the star
 * bar by touch, the comment box, the heart, sharing and the GPS icon, and check through the server
 * that calls carrying the token avoid cleartext. The video tests write files, point http.proxyPort
 * at a closed port or fire the player's error listener to cover downloads, retries and failures.
 */
package com.welravik.travelapp.jobs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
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
import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.fragments.ImagePreviewFragment;
import com.welravik.travelapp.views.fragments.RatingFragment;
import com.welravik.travelapp.views.fragments.RxMap;
import com.welravik.travelapp.views.fragments.RxMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A city's photo full screen, its rating screen: rate, comment, favourite, share, location. */
public class PhotoJobTest extends JobTestBase {

    /**
     * Assigned by openCity, or directly in the offline GPS test; current, touchStars and heart all
     * read it.
     */
    private DestinationsActivity activity;

    /** DestinationsActivity with the extras the app opens a city with, its grid loaded. */
    private RecyclerView openCity(String cityId, String cityName) {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationsActivity.class)
                .putExtra("city_name", cityName).putExtra("city_id", cityId);
        // The extras choose which city's grid loads; in these tests "1" is Amman, "2" Dubai and
        // "3" Paris.
        activity = Robolectric.buildActivity(DestinationsActivity.class, intent).setup().get();
        final RecyclerView grid = view(activity, R.id.recyclerView_country);
        // Waits for laid-out children, not just an adapter, since callers click getChildAt(cell)
        // straight after.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        });
        return grid;
    }

    /** Taps a grid cell, then the first page of the preview once the pictures show. */
    private RatingFragment openRating(String cityId, String cityName, int cell) {
        // cell is a child index among the visible grid views, not an adapter position.
        openCity(cityId, cityName).getChildAt(cell).findViewById(R.id.acountry_layout).performClick();
        settle();
        final ViewPager pager = view(activity, R.id.preview_viewpager);
        // The tap waits until every page's ImageView has a drawable, so it never hits a page that
        // is still empty.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++)
                    if (((ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getDrawable() == null)
                        return false;
                return true;
            }
        });
        // pages are added in front: the first page is the last child
        ((ViewGroup) pager.getChildAt(pager.getChildCount() - 1)).getChildAt(0).performClick();
        // The text starts as the bare R.string.rating_txt label; once it differs, the screen holds
        // the server's values and tests may read stars and counts.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView rating = view(activity, R.id.rating_tv);
                // the reply of get_image puts the rating after the label
                return rating != null && !rating.getText().toString().equals(activity.getString(R.string.rating_txt));
            }
        });
        // The cast throws ClassCastException if the tap led somewhere other than the rating
        // screen.
        return (RatingFragment) current();
    }

    private Object current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private void touchStars(int stars) {
        SimpleRatingBar bar = view(activity, R.id.ratingBar);
        // Touches the middle of the wanted star, taking the five stars as equal slices of the
        // width: for 4 stars on a 500 px bar, x = 500 * 3.5 / 5 = 350, at half the height.
        touch(bar, bar.getWidth() * (stars - 0.5f) / 5, bar.getHeight() / 2f);
    }

    private int heart() {
        // The resource id the heart's drawable was created from, compared against R.mipmap.fav and
        // R.mipmap.unfav.
        return shadowOf(((ImageView) view(activity, R.id.rating_fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void photosSwipeFullScreenAndAVideoDownloadsAndPlays() {
        // Dubai: the video (15), then 14, then 13 with two photos
        RecyclerView grid = openCity("2", "Dubai");
        grid.getChildAt(2).findViewById(R.id.acountry_layout).performClick();
        settle();
        assertTrue(current() instanceof ImagePreviewFragment);
        final ViewPager pager = view(activity, R.id.preview_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // With two pages, the indicator is shown.
        assertEquals(View.VISIBLE, view(activity, R.id.pager_indicator).getVisibility());
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x 900 to 100 in eight 100 px steps over 90 ms, long and fast enough
        // to move to the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 900 - i * 100, 500, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 100, 500, 0));
        // The page change finishes after the fling, so the test waits for item 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == 1;
            }
        });

        // back_img returns to the grid, which is looked up again rather than reusing the earlier
        // reference.
        view(activity, R.id.back_img).performClick();
        settle();
        final RecyclerView grid2 = view(activity, R.id.recyclerView_country);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid2.getChildCount() > 0;
            }
        });
        grid2.getChildAt(0).findViewById(R.id.acountry_layout).performClick();
        settle();
        // Cell 0 is the video post, downloaded to external storage under this name.
        final File video = new File(Environment.getExternalStorageDirectory(), "dubai_15_video.mp4");
        final ViewPager videoPager = view(activity, R.id.preview_viewpager);
        // A third child on the page means the player was added once the download finished.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) videoPager.getChildAt(0)).getChildCount() == 3;
            }
        });
        assertTrue(video.length() > 0);
        VideoView player = (VideoView) ((ViewGroup) videoPager.getChildAt(0)).getChildAt(2);
        // The file has content, and the VideoView at child 2 was started.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }

    @Test
    public void ratingAPhotoLocksTheStarsAndShowsTheNewRating() {
        openRating("1", "Amman", 0);
        // Four stars chosen; the label only changes once the server has answered.
        touchStars(4);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) view(activity, R.id.rating_tv)).getText().toString().equals("Rating 4.0");
            }
        });
        // the stars empty and fill again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of main looper time the bar must rest at 4, and a later touch on star 1
        // must not move it.
        SimpleRatingBar bar = view(activity, R.id.ratingBar);
        assertEquals(4f, bar.getRating(), 0f);
        touchStars(1);
        assertEquals(4f, bar.getRating(), 0f);
    }

    @Test
    public void aPhotoAlreadyRatedIsLocked() {
        // Dubai's image 13 has two photos; the traveller rated it 5 already
        openRating("2", "Dubai", 2);
        SimpleRatingBar bar = view(activity, R.id.ratingBar);
        // This traveller already rated the post 5: a touch on star 2 changes nothing, neither at
        // once nor after settle, and the label keeps 5.0.
        assertEquals(5f, bar.getRating(), 0f);
        touchStars(2);
        assertEquals(5f, bar.getRating(), 0f);
        settle();
        assertEquals(5f, bar.getRating(), 0f);
        assertEquals("Rating 5.0", ((TextView) view(activity, R.id.rating_tv)).getText().toString());
    }

    @Test
    public void aCommentIsSentAndTheListRefreshed() {
        openRating("1", "Amman", 0);
        ((EditText) view(activity, R.id.rating_send_ed)).setText("Lovely colours");
        // The send layout acts as the button.
        view(activity, R.id.rating_send_layout).performClick();
        final RecyclerView comments = view(activity, R.id.rating_recycler);
        // Waits until the list reloads from the server with exactly one row.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getChildCount() == 1;
            }
        });
        assertEquals("Lovely colours",
                ((TextView) comments.getChildAt(0).findViewById(R.id.rating_avatar_tv)).getText().toString());
        // The input box is emptied after a successful send.
        assertEquals("", ((EditText) view(activity, R.id.rating_send_ed)).getText().toString());
    }

    @Test
    public void anEmptyCommentIsNotSent() {
        openRating("1", "Amman", 0);
        view(activity, R.id.rating_send_layout).performClick();
        settle();
        // An empty box sends nothing: the send control stays visible, no progress bar shows, and
        // the comment list never gets an adapter.
        assertEquals(View.VISIBLE, view(activity, R.id.rating_send_layout).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.send_progressBar).getVisibility());
        assertNull(((RecyclerView) view(activity, R.id.rating_recycler)).getAdapter());
    }

    @Test
    public void theHeartFavouritesThenUnfavourites() {
        openRating("1", "Amman", 0);
        // The heart starts empty for an unfavourited post; each tap waits for the icon to change
        // before the next.
        assertEquals(R.mipmap.unfav, heart());
        view(activity, R.id.rating_fav).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heart() == R.mipmap.fav;
            }
        });
        view(activity, R.id.rating_fav).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heart() == R.mipmap.unfav;
            }
        });
    }

    @Test
    public void theRatingScreensCallsWithTheTokenGoOverHttps() {
        openRating("1", "Amman", 0);
        touchStars(4);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) view(activity, R.id.rating_tv)).getText().toString().equals("Rating 4.0");
            }
        });
        ((EditText) view(activity, R.id.rating_send_ed)).setText("Lovely colours");
        view(activity, R.id.rating_send_layout).performClick();
        final RecyclerView comments = view(activity, R.id.rating_recycler);
        view(activity, R.id.rating_fav).performClick();
        // Rating, comment and favourite are all sent, and the wait on the last two ensures every
        // call went out before the paths are checked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heart() == R.mipmap.fav && comments.getChildCount() == 1;
            }
        });
        // get_image, add_img_rate, add_image_comment and add_image_fav carry the user's token
        for (String path : server.cleartextPaths())
            assertFalse(path, path.contains("/index.php/"));
    }

    @Test
    public void sharingHandsThePhotoToTheSystemChooser() {
        openRating("1", "Amman", 0);
        view(activity, R.id.rating_share).performClick();

        // Sharing starts a chooser that wraps an ACTION_SEND intent with a JPEG stream, rather
        // than sending directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A gallery that takes no new picture, as without the storage permission. */
    public static class RefusingGallery extends ContentProvider {
        /**
         * Returning true lets the provider register; its insert returning null is the refusal the
         * share path meets.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * A null Uri here is what ContentResolver.insert hands back to the app, so it gets no
         * place to store the photo.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sharingWhenTheGalleryRefusesThePhotoLeavesTheScreenAsItIs() {
        openRating("1", "Amman", 0);
        // Registered under MediaStore.AUTHORITY after the rating screen is open, so only the share
        // action meets the refusing provider.
        Robolectric.setupContentProvider(RefusingGallery.class, MediaStore.AUTHORITY);
        view(activity, R.id.rating_share).performClick();
        // No chooser is started, and the rating screen stays in place.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(current() instanceof RatingFragment);
    }

    @Test
    public void theGpsIconOpensTheMapWithThePhotosPoint() {
        openRating("1", "Amman", 0);
        view(activity, R.id.rating_gps).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // Online, the point goes to the app's own RxMap as "lat,lng" text; building RxMap with
        // that intent must place RxMapFragment in android.R.id.content.
        assertEquals(RxMap.class.getName(), map.getComponent().getClassName());
        assertEquals("31.948,35.925", map.getStringExtra("gps"));
        RxMap screen = Robolectric.buildActivity(RxMap.class, map).setup().get();
        settle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RxMapFragment);
    }

    @Test
    public void offlineTheGpsIconHandsAGeoIntentToAMapsApp() {
        logIn();
        // Dubai saved for offline use from its row, then the network goes
        activity = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        // Three cities; row 1 is Dubai, the one saved below.
        final RecyclerView cities = view(activity, R.id.mainRecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cities.getChildCount() == 3;
            }
        });
        final ImageView download = cities.getChildAt(1).findViewById(R.id.download_img);
        download.performClick();
        // The download icon's background turns into done_download once saving finishes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(download.getBackground()).getCreatedFromResId() == R.mipmap.done_download;
            }
        });
        // The online activity is finished first; a null active network is how this test removes
        // the connection.
        activity.finish();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);

        // A new activity built with no network lists the saved cities.
        activity = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        final RecyclerView saved = view(activity, R.id.mainRecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return saved.getChildCount() == 3;
            }
        });
        saved.getChildAt(1).findViewById(R.id.country_layout).performClick();
        settle();
        // the third cell is image 13
        ((RecyclerView) view(activity, R.id.recyclerView_country)).getChildAt(2).findViewById(R.id.acountry_layout).performClick();
        settle();
        ViewPager pager = view(activity, R.id.preview_viewpager);
        ((ViewGroup) pager.getChildAt(pager.getChildCount() - 1)).getChildAt(0).performClick();
        settle();
        // Cell 2 opened image 13 and its first page led to the rating screen.
        assertTrue(current() instanceof RatingFragment);

        // Registers an activity with an ACTION_VIEW filter for geo: URIs, so the offline GPS tap
        // has a handler to target.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
        view(activity, R.id.rating_gps).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Offline, the saved point arrives as a geo: URI aimed at the registered package.
        assertEquals("geo:25.080,55.140", map.getData().toString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void aPhotoOfTheGridOpensWhenTheNetworkHasGone() {
        RecyclerView grid = openCity("2", "Dubai");
        // The network goes after the grid loaded online; the post at cell 2 must still open with
        // both pictures.
        DestinationsTestBase.goOffline();
        grid.getChildAt(2).findViewById(R.id.acountry_layout).performClick();
        settle();
        assertTrue(current() instanceof ImagePreviewFragment);
        assertEquals(2, ((ViewPager) view(activity, R.id.preview_viewpager)).getAdapter().getCount());
    }

    /** A traveller's video post to the city, through the app's own upload: one file per name. */
    private static void shareVideo(String cityId, String... names) throws IOException {
        // Each named file gets the same eight bytes in the cache dir, and the list is handed to
        // DestinationsTestBase.upload with 2.
        List<File> files = new ArrayList<>();
        for (String name : names) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            files.add(file);
        }
        DestinationsTestBase.upload(cityId, files, 2);
    }

    /** Opens the first cell of the city (its newest post) and gives the pager once each page holds its player. */
    private ViewPager openVideos(String cityId, String cityName, final int pages) {
        // Cell 0 is the newest post, so the video posted by shareVideo opens here.
        openCity(cityId, cityName).getChildAt(0).findViewById(R.id.acountry_layout).performClick();
        settle();
        final ViewPager pager = view(activity, R.id.preview_viewpager);
        // Every page must hold three children, player included, and the page count must equal
        // pages, so a partly built pager does not pass.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++)
                    if (((ViewGroup) pager.getChildAt(i)).getChildCount() != 3)
                        return false;
                return pager.getChildCount() == pages;
            }
        });
        return pager;
    }

    @Test
    public void twoVideosOfOnePostDownloadTogetherAndLeaveNoDialogOpen() throws IOException {
        logIn();
        // Two files in one post to Paris ("3") give two pages.
        shareVideo("3", "first.mp4", "second.mp4");
        openVideos("3", "Paris", 2);
        // Every dialog shown while the two files downloaded must be closed by now.
        settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
    }

    @Test
    public void aVideoOfAnUnknownFileTypeIsDownloadedAndPlayed() throws IOException {
        logIn();
        shareVideo("3", "AVSEQ01.DAT"); // a video CD's file
        // A file with a .DAT name must still get a player, and that player must be started.
        ViewPager pager = openVideos("3", "Paris", 1);
        VideoView player = (VideoView) ((ViewGroup) pager.getChildAt(0)).getChildAt(2);
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }

    @Test
    public void aCachedVideoThatFailsToPlayIsDownloadedAgainAndPlays() throws IOException {
        // A one-byte file is already at the download path, so the video is taken from the cache
        // before any download.
        final File video = new File(Environment.getExternalStorageDirectory(), "dubai_15_video.mp4");
        Files.write(video.toPath(), new byte[]{1});
        final ViewPager pager = openVideos("2", "Dubai", 1);
        // Before the retry the player is child 0 of the page.
        final VideoView player = (VideoView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        // The error listener is fired by hand; the test then waits for the same player to sit at
        // child 2, where it is placed after a fresh download.
        shadowOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) pager.getChildAt(0)).getChildAt(2) == player;
            }
        });
        // The file has grown past its single byte, so it was written again.
        assertTrue(video.length() > 1);
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }

    @Test
    public void aVideoDownloadThatFailsShowsAnErrorAndKeepsNothing() throws IOException {
        RecyclerView grid = openCity("2", "Dubai");
        // the network goes: nothing answers where the requests go
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        // setProperty returns the earlier value, which finally restores so later tests are not
        // affected.
        String port = System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
        try {
            grid.getChildAt(0).findViewById(R.id.acountry_layout).performClick();
            // A dialog that appeared and is no longer showing marks the end of the failed
            // download.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
                }
            });
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        settle();
        ViewPager pager = view(activity, R.id.preview_viewpager);
        assertEquals(2, ((ViewGroup) pager.getChildAt(0)).getChildCount()); // no player
        assertEquals("Sorry there was an error loading the video", ShadowToast.getTextOfLatestToast());
        // No partial file may remain under the video's name.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dubai_15_video.mp4").exists());
    }

    @Test
    public void commentsShowAsWrittenOrWithTheirEscapesDecoded() {
        openRating("1", "Amman", 0);
        final RecyclerView comments = view(activity, R.id.rating_recycler);
        // The second comment goes out as literal backslash-u escapes, six characters each, not as
        // the characters they name.
        String[] sent = {"Cube houses on the hill", "\\u0623\\u0647\\u0644\\u0627 \\u0628\\u0643"};
        for (int i = 0; i < sent.length; i++) {
            ((EditText) view(activity, R.id.rating_send_ed)).setText(sent[i]);
            view(activity, R.id.rating_send_layout).performClick();
            // Copied to a final local so the anonymous Callable can read it.
            final int rows = i + 1;
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return comments.getChildCount() == rows;
                }
            });
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < comments.getChildCount(); i++)
            shown.add(((TextView) comments.getChildAt(i).findViewById(R.id.rating_avatar_tv)).getText().toString());
        // Compared with contains because the order of the rows is not pinned.
        assertTrue(shown.toString(), shown.contains("Cube houses on the hill"));
        // The escaped comment must appear as the characters its escapes name, and the plain one
        // unchanged.
        assertTrue(shown.toString(), shown.contains("\u0623\u0647\u0644\u0627 \u0628\u0643"));
    }
}
