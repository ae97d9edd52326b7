/*
 * Drives LoginActivity as a user would, by typing into its email and password fields and tapping
 * the login button. It then checks the outcome through the CashManager singleton, the next started
 * activity and the test server's record of cleartext requests. One test covers a good login and
 * the other an email the screen must reject before sending.
 */
package com.welravik.travelapp.jobs;

import android.content.Intent;
import android.widget.EditText;

import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Log in. */
public class LoginJobTest extends JobTestBase {

    @Test
    public void logInStoresTheUserAndOpensDestinations() {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) view(activity, R.id.login_email_ed)).setText(EMAIL);
        ((EditText) view(activity, R.id.login_password_ed)).setText(PASSWORD);
        view(activity, R.id.login_bt).performClick();

        // Finishing the activity marks the end of the login flow, so the user id and the next
        // intent are checked only after it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("1", CashManager.getInstance().getUserInfo().getUserId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DestinationsActivity.class.getName(), next.getComponent().getClassName());
        // the email and password travel over https
        assertFalse(server.cleartextPaths().toString(), server.cleartextPaths().toString().contains("login"));
    }

    @Test
    public void anEmailWithoutAtIsNotSent() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) view(activity, R.id.login_email_ed)).setText("traveller.example.com");
        ((EditText) view(activity, R.id.login_password_ed)).setText(PASSWORD);
        view(activity, R.id.login_bt).performClick();
        // No change is expected here, so settle lets pending work run instead of waiting on a
        // condition that would never hold; a null user info shows that nothing was stored.
        settle();
        assertNull(CashManager.getInstance().getUserInfo());
        assertFalse(activity.isFinishing());
    }
}
