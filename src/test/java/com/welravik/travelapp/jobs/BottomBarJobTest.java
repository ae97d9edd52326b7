/*
 * Checks what every screen shares: each bottom-bar tab opens its screen, taps while offline show
 * the internet alert instead, and an expired session sends the user back to login after the alert
 * is confirmed. Each test logs in first and works from a ProfileActivity.
 */
package com.welravik.travelapp.jobs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.views.activities.ChatActivity;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.LoginActivity;
import com.welravik.travelapp.views.activities.MyTravelActivity;
import com.welravik.travelapp.views.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every screen shares: the bottom bar's tabs, offline taps, and an expired session. */
public class BottomBarJobTest extends JobTestBase {

    /**
     * Index-aligned with SCREENS: the tab at position i must start the screen at the same
     * position.
     */
    private static final int[] TABS = {R.id.bottomBar_lLayout_profile, R.id.button4, R.id.button3, R.id.button2};
    private static final Class<?>[] SCREENS = {ProfileActivity.class, ChatActivity.class, MyTravelActivity.class,
            DestinationsActivity.class};

    @Test
    public void eachTabOpensItsScreen() {
        logIn();
        for (int i = 0; i < TABS.length; i++) {
            // A new activity for each tab means getNextStartedActivity sees only the intent from
            // this tab's tap.
            ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            view(activity, TABS[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void offlineEachTabShowsTheInternetAlert() {
        logIn();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes every tab go offline before the taps.
        shadowOf(manager).setActiveNetworkInfo(null);
        for (int tab : TABS) {
            // Resetting before each tap makes the latest dialog belong to this tab, not to a
            // previous one.
            ShadowDialog.reset();
            view(activity, tab).performClick();
            // No screen is started while offline.
            assertNull(shadowOf(activity).getNextStartedActivity());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.ensure_internet), message.getText().toString());
        }
    }

    @Test
    public void anExpiredTokenAsksToLogInAgainAndSignsOut() {
        logIn();
        // The reset comes after logIn, so the profile screen starts with a saved session whose
        // token the test expects the server to reject.
        server.reset();
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_tv);
        assertEquals(activity.getString(R.string.loginAgain), message.getText().toString());

        ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_bt).performClick();
        // Confirming the alert signs the user out. The test waits until CashManager no longer
        // holds user info, then checks that the profile screen finishes and the login screen is
        // started.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CashManager.getInstance().getUserInfo() == null;
            }
        });
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
