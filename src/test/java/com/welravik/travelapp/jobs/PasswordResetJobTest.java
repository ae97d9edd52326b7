/*
 * Robolectric tests of the forgot-password flow in LoginActivity. askForCode opens the forgot
 * screen from the login screen and submits an email, sendCode fills in the verification screen and
 * submits it, and waitForScreen blocks until the fragment in R.id.login_container has the wanted
 * type. The base class's server hands out the issued reset code and answers logins, so the tests
 * check both the screen reached and whether the password really changed. askForCode sets the
 * activity field, so it must run before sendCode, shown or tinted.
 */
package com.welravik.travelapp.jobs;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.views.activities.LoginActivity;
import com.welravik.travelapp.views.fragments.ForgetPasswordFragment;
import com.welravik.travelapp.views.fragments.LoginFragment;
import com.welravik.travelapp.views.fragments.PasswordVerificationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Forgot password, ask for a code, then send it with a new password. */
public class PasswordResetJobTest extends JobTestBase {

    /**
     * Set by askForCode; every other helper reads it, so it stays null until that method runs.
     */
    private LoginActivity activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

    /**
     * Waits on the fragment's type through isInstance, because the screen swap comes after the
     * server's reply, not on the click.
     */
    private void waitForScreen(final Class<?> screen) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(shown());
            }
        });
    }

    private void askForCode(String email) {
        // Each call builds a new activity; the tests that submit twice click send again on the
        // same screen instead of calling this again.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        view(activity, R.id.login_forgot_tv).performClick();
        // settle lets the forgot screen's fragment transaction finish before its email field is
        // looked up.
        settle();
        ((EditText) view(activity, R.id.forget_email_ed)).setText(email);
        view(activity, R.id.forget_send_bt).performClick();
    }

    /**
     * Always fills in EMAIL, so only the code and new password vary between tests; the click
     * returns without waiting for any reply.
     */
    private void sendCode(String code, String password) {
        ((EditText) view(activity, R.id.verification_email_ed)).setText(EMAIL);
        ((EditText) view(activity, R.id.verification_code_ed)).setText(code);
        ((EditText) view(activity, R.id.verification_password_ed)).setText(password);
        view(activity, R.id.verification_send_bt).performClick();
    }

    /** Whether the field's underline drawable got a colour filter (the red tint). */
    private boolean tinted(int id) {
        // Unwraps the EditText background's DrawableWrapper down to the drawable for the current
        // state, then casts it to NinePatchDrawable; a colour filter on its paint counts as
        // tinted.
        Drawable line = ((DrawableWrapper) ((EditText) view(activity, id)).getBackground()).getDrawable().getCurrent();
        return ((NinePatchDrawable) line).getPaint().getColorFilter() != null;
    }

    @Test
    public void askingForACodeOpensTheCodeScreen() {
        askForCode(EMAIL);
        waitForScreen(PasswordVerificationFragment.class);
        // A non-null code on the server proves the request arrived, not just that the screen
        // changed.
        assertNotNull(server.resetCode(EMAIL));
    }

    @Test
    public void theCodeAndANewPasswordLeadBackToLogin() {
        askForCode(EMAIL);
        waitForScreen(PasswordVerificationFragment.class);
        sendCode(server.resetCode(EMAIL), "newSecret1");
        waitForScreen(LoginFragment.class);
        // Both logins are checked: the new password works and the old PASSWORD no longer does.
        assertNotNull(server.login(EMAIL, "newSecret1"));
        assertNull(server.login(EMAIL, PASSWORD));
    }

    @Test
    public void anUnknownEmailOrAWrongCodeShowsTheReason() {
        askForCode("nobody@example.com");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("No account with this email", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof ForgetPasswordFragment);

        ((EditText) view(activity, R.id.forget_email_ed)).setText(EMAIL);
        view(activity, R.id.forget_send_bt).performClick();
        waitForScreen(PasswordVerificationFragment.class);
        // Chooses a code that is sure to be wrong: 000000, unless that happens to be the issued
        // code, then 111111.
        sendCode("000000".equals(server.resetCode(EMAIL)) ? "111111" : "000000", "newSecret1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Wrong code".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(shown() instanceof PasswordVerificationFragment);
        // The old password still working shows that the wrong code changed nothing.
        assertNotNull(server.login(EMAIL, PASSWORD));
    }

    @Test
    public void anEmailWithoutAtOrAnEmptyCodeIsTintedAndNotSent() {
        // An address without @ is rejected before any request: no code exists for EMAIL and the
        // forgot screen stays.
        askForCode("traveller.example.com");
        settle();
        assertTrue(tinted(R.id.forget_email_ed));
        assertNull(server.resetCode(EMAIL));
        assertTrue(shown() instanceof ForgetPasswordFragment);

        ((EditText) view(activity, R.id.forget_email_ed)).setText(EMAIL);
        view(activity, R.id.forget_send_bt).performClick();
        waitForScreen(PasswordVerificationFragment.class);
        // An empty code must tint its field and keep the verification screen, leaving the password
        // unchanged.
        sendCode("", "newSecret1");
        settle();
        assertTrue(tinted(R.id.verification_code_ed));
        assertTrue(shown() instanceof PasswordVerificationFragment);
        assertNotNull(server.login(EMAIL, PASSWORD));
    }

    @Test
    public void theResetTravelsOverTls() {
        askForCode(EMAIL);
        waitForScreen(PasswordVerificationFragment.class);
        sendCode(server.resetCode(EMAIL), "newSecret1");
        waitForScreen(LoginFragment.class);
        // cleartextPaths lists the requests the server saw without TLS; its text also serves as
        // the failure message.
        assertFalse(server.cleartextPaths().toString(), server.cleartextPaths().toString().contains("reset_password"));
    }

    @Test
    public void movingTheFocusOverSendSendsNothing() {
        askForCode(EMAIL);
        waitForScreen(PasswordVerificationFragment.class);
        ((EditText) view(activity, R.id.verification_email_ed)).setText(EMAIL);
        ((EditText) view(activity, R.id.verification_code_ed)).setText(server.resetCode(EMAIL));
        ((EditText) view(activity, R.id.verification_password_ed)).setText("newSecret1");
        // Focus moves onto the send button and away again with no click; nothing may be submitted,
        // so the old password must still log in.
        view(activity, R.id.verification_send_bt).requestFocus();
        view(activity, R.id.verification_password_ed).requestFocus();
        settle();
        assertTrue(shown() instanceof PasswordVerificationFragment);
        assertNotNull(server.login(EMAIL, PASSWORD));
    }
}
