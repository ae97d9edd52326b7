/*
 * Drives the profile screens of ProfileActivity under Robolectric by clicking views and pressing
 * back, then checks which fragment fills the activity's container, the texts shown, dialogs,
 * recorded intents and what the server accepts afterwards. Every test begins with openProfile,
 * which logs in, builds the activity and waits for the stored name, so later steps can rely on a
 * filled profile. The helpers all read from the shared activity field: shown gives the current
 * fragment, text and alertText read labels, and gridCount waits for a non-empty photo grid.
 * Password tests reach their screen through openChangePassword and submit through changePassword.
 */
package com.welravik.travelapp.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mlsdev.rximagepicker.HiddenActivity;
import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.views.activities.LoginActivity;
import com.welravik.travelapp.views.activities.ProfileActivity;
import com.welravik.travelapp.views.fragments.ContactUsFragment;
import com.welravik.travelapp.views.fragments.EditProfileFragment;
import com.welravik.travelapp.views.fragments.FavoriteFragment;
import com.welravik.travelapp.views.fragments.ImagePreviewFragment;
import com.welravik.travelapp.views.fragments.PostsFragment;
import com.welravik.travelapp.views.fragments.ProfileFragment;
import com.welravik.travelapp.views.fragments.ResetPasswordFragment;
import com.welravik.travelapp.views.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, its photo lists, editing it, the password, signing out, contact links. */
public class ProfileJobTest extends JobTestBase {

    /**
     * Set by openProfile; every helper reads views and fragments from this activity, so none of
     * them can run before it.
     */
    private ProfileActivity activity;

    /**
     * The fragment now in the container, which the tests treat as the screen on show; null while
     * nothing has been added.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.baseActivity_container);
    }

    /**
     * Passes waitFor a condition that holds once the container shows an instance of the given
     * class, for steps whose outcome arrives asynchronously.
     */
    private void waitForScreen(final Class<?> screen) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(shown());
            }
        });
    }

    private String text(int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** The profile tab of the stored traveller, once its name has come. */
    private void openProfile(final String name) {
        // logIn runs first so a traveller is stored before the activity loads its profile; setup()
        // then takes the activity through create, start and resume.
        logIn();
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitForName(name);
    }

    private void waitForName(final String name) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The name view may not exist until the profile fragment is added, hence the null
                // check before its text is compared.
                return view(activity, R.id.profileFragment_txt_name) != null && name.equals(text(R.id.profileFragment_txt_name));
            }
        });
    }

    /**
     * Returns only once the adapter holds at least one item, so it never reports 0; callers also
     * use it just to wait for the grid to fill.
     */
    private int gridCount() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView grid = view(activity, R.id.recyclerView_country);
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
            }
        });
        return ((RecyclerView) view(activity, R.id.recyclerView_country)).getAdapter().getItemCount();
    }

    /**
     * Reads the message view of the most recent dialog; with no dialog shown, getLatestDialog
     * gives null and this throws.
     */
    private static String alertText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_tv)).getText().toString();
    }

    @Test
    public void myProfileShowsTheTraveller() {
        openProfile("Lina Haddad");
        assertEquals("@lina", text(R.id.profileFragment_txt_userName));
        assertEquals("Loves deserts, old cities and street food.", text(R.id.profileFragment_txt_description));
        assertEquals("1", text(R.id.profileFragment_btn_favoriteCount));
        assertEquals("11", text(R.id.profileFragment_btn_shareCount));
        assertEquals(View.VISIBLE, view(activity, R.id.profileFragment_img_verified).getVisibility());
        // Each country is one child of the flags layout, so three children means three countries.
        assertEquals(3, ((LinearLayout) view(activity, R.id.profileFragment_LLayout_flags)).getChildCount());
    }

    @Test
    public void theCountsOpenMyFavouritesAndMySharedPhotos() {
        openProfile("Lina Haddad");
        // The favourite count replaces the container's fragment with FavoriteFragment, whose grid
        // holds as many photos as the count showed: 1.
        view(activity, R.id.profileFragment_btn_favoriteCount).performClick();
        settle();
        assertTrue(shown() instanceof FavoriteFragment);
        assertEquals(1, gridCount());

        // Waiting for the name again makes sure the profile is back and filled before the share
        // area is tapped; its grid then holds the 11 shown in the count.
        activity.onBackPressed();
        waitForName("Lina Haddad");
        view(activity, R.id.profileFragment_rLayout_shareCount).performClick();
        settle();
        assertTrue(shown() instanceof PostsFragment);
        assertEquals(11, gridCount());
    }

    @Test
    public void backFromAFavouritePhotoShowsTheGridThenTheProfile() {
        openProfile("Lina Haddad");
        view(activity, R.id.profileFragment_btn_favoriteCount).performClick();
        settle();
        // Called only for its wait, so that the grid's first child exists when it is clicked.
        gridCount();
        ((RecyclerView) view(activity, R.id.recyclerView_country)).getChildAt(0).performClick();
        settle();
        assertTrue(shown() instanceof ImagePreviewFragment);

        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof FavoriteFragment);
        assertEquals(View.VISIBLE, view(activity, R.id.baseActivity_bottomBar).getVisibility());
        activity.onBackPressed();
        waitForName("Lina Haddad");
    }

    @Test
    public void editingTheProfileAndRemovingACountryShowsTheUpdatedProfile() {
        openProfile("Lina Haddad");
        LinearLayout flags = view(activity, R.id.profileFragment_LLayout_flags);
        // Deletes the second of three flags; the count is checked at once, with no settle, so the
        // removal must show in the view synchronously.
        flags.getChildAt(1).findViewById(R.id.countryImage_img_delete).performClick();
        assertEquals(2, flags.getChildCount());

        view(activity, R.id.profileFragment_txt_modify).performClick();
        settle();
        ((EditText) view(activity, R.id.editProfile_edit_name)).setText("Lina H.");
        ((EditText) view(activity, R.id.editProfile_edit_description)).setText("Back from Petra.");
        view(activity, R.id.editProfile_txt_save).performClick();

        // The new name appearing means the profile came back after saving; the deleted country
        // must stay gone and CashManager must hold the new name too.
        waitForName("Lina H.");
        assertEquals("Back from Petra.", text(R.id.profileFragment_txt_description));
        assertEquals(2, ((LinearLayout) view(activity, R.id.profileFragment_LLayout_flags)).getChildCount());
        assertEquals("Lina H.", CashManager.getInstance().getUserInfo().getName());
    }

    @Test
    public void aDescriptionOverTheLimitIsNotSent() {
        openProfile("Lina Haddad");
        view(activity, R.id.profileFragment_txt_modify).performClick();
        settle();
        EditText description = view(activity, R.id.editProfile_edit_description);
        // Builds 151 'a' characters: new char[151] is filled with '\0', which replace turns into
        // 'a'.
        description.setText(new String(new char[151]).replace('\0', 'a'));
        view(activity, R.id.editProfile_txt_save).performClick();
        settle();
        // A refused description leaves an error on the field and the edit screen in place, and
        // after back the old description still shows, so nothing was saved.
        assertNotNull(description.getError());
        assertTrue(shown() instanceof EditProfileFragment);

        activity.onBackPressed();
        waitForName("Lina Haddad");
        assertEquals("Loves deserts, old cities and street food.", text(R.id.profileFragment_txt_description));
    }

    /**
     * Fills the current, new and confirm fields and submits through the header bar's left view; it
     * does not wait, so callers settle or wait afterwards.
     */
    private void changePassword(String current, String next, String confirm) {
        ((EditText) view(activity, R.id.confirmPassword_edit_current)).setText(current);
        ((EditText) view(activity, R.id.confirmPassword_edit_new)).setText(next);
        ((EditText) view(activity, R.id.confirmPassword_edit_confirm)).setText(confirm);
        view(activity, R.id.headerbar_txt_leftView).performClick();
    }

    private void openChangePassword() {
        openProfile("Lina Haddad");
        view(activity, R.id.profileFragment_txt_modify).performClick();
        settle();
        view(activity, R.id.editProfile_btn_password).performClick();
        settle();
        assertTrue(shown() instanceof ResetPasswordFragment);
    }

    @Test
    public void changingThePasswordGoesBack() {
        openChangePassword();
        changePassword(PASSWORD, "newSecret1", "newSecret1");
        // A successful change returns to the edit screen, after which the server accepts only the
        // new password.
        waitForScreen(EditProfileFragment.class);
        assertNotNull(server.login(EMAIL, "newSecret1"));
        assertNull(server.login(EMAIL, PASSWORD));
    }

    @Test
    public void theProfileAndThePasswordNeverTravelInTheClear() {
        openChangePassword();
        changePassword(PASSWORD, "newSecret1", "newSecret1");
        // Saving and waiting for the reloaded profile makes sure the profile request, its update
        // and the password change have all been sent before the recorded paths are checked.
        waitForScreen(EditProfileFragment.class);
        view(activity, R.id.editProfile_txt_save).performClick();
        waitForScreen(ProfileFragment.class);
        waitForName("Lina Haddad");
        // The profile, its update and the change of password carry the token and the passwords.
        for (String path : server.cleartextPaths())
            assertFalse(path, path.contains("/index.php/"));
    }

    @Test
    public void emptyOrMismatchedOrWrongPasswordsAreRefused() {
        openChangePassword();
        // An empty new password and two that differ both get the checkInfo alert.
        changePassword(PASSWORD, "", "");
        settle();
        assertEquals(activity.getString(R.string.checkInfo), alertText());
        changePassword(PASSWORD, "newSecret1", "newSecret2");
        settle();
        assertEquals(activity.getString(R.string.checkInfo), alertText());

        // A wrong current password shows the server's message, keeps the change screen and leaves
        // the old password working.
        changePassword("wrong", "newSecret1", "newSecret1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Old password is incorrect".equals(alertText());
            }
        });
        assertTrue(shown() instanceof ResetPasswordFragment);
        assertNotNull(server.login(EMAIL, PASSWORD));
    }

    @Test
    public void aPasswordChangeWhoseReplyBreaksOffStaysOnTheScreen() throws Exception {
        openChangePassword();
        // Called before submitting so that it applies to the password request; the screen must
        // stay, a dialog must show and the old password must still log in.
        ChatJobTest.breakOffReplies();
        changePassword(PASSWORD, "newSecret1", "newSecret1");
        settle();
        assertTrue(shown() instanceof ResetPasswordFragment);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNotNull(server.login(EMAIL, PASSWORD));
    }

    @Test
    public void leavingBeforeThePasswordChangeEndsKeepsTheAppGoing() {
        openChangePassword();
        // crashesOf runs the steps and returns what they crashed with, and the list must be empty.
        assertEquals(Collections.emptyList(), ChatJobTest.crashesOf(new Runnable() {
            public void run() {
                changePassword(PASSWORD, "newSecret1", "newSecret1");
                // Back right after submitting, with the transaction run at once, removes the
                // change screen before its reply; waiting until the new password logs in means the
                // reply arrives after that, and settle lets its handling run.
                activity.onBackPressed();
                activity.getSupportFragmentManager().executePendingTransactions();
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return server.login(EMAIL, "newSecret1") != null;
                    }
                });
                settle();
            }
        }));
        assertTrue(shown() instanceof EditProfileFragment);
    }

    @Test
    public void signingOutReturnsToLogin() {
        openProfile("Lina Haddad");
        view(activity, R.id.profileFragment_txt_signOut).performClick();
        // Sign-out first asks for confirmation; the latest dialog is that question and its yes
        // button proceeds.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yesBt).performClick();
        // The activity finishing marks the end of sign-out; by then CashManager has no user info
        // and the recorded next activity is LoginActivity.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertNull(CashManager.getInstance().getUserInfo());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void contactLinksOpenMailTheWebViewAndTheBrowser() {
        openProfile("Lina Haddad");
        // Robolectric records started intents instead of starting them, so the mail icon's mailto
        // ACTION_SENDTO intent is read back here.
        view(activity, R.id.mail_img).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        view(activity, R.id.profileFragment_btn_contactus).performClick();
        settle();
        assertTrue(shown() instanceof ContactUsFragment);
        view(activity, R.id.website_img).performClick();
        settle();
        assertTrue(shown() instanceof WebViewFragment);
        // The web view's header title is the address the website icon opened.
        assertEquals("http://www.sampleagency.example/", text(R.id.headerbar_text_title));

        activity.onBackPressed();
        settle();
        // After back, the logo records an ACTION_VIEW intent with an http address.
        view(activity, R.id.logo).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
    }

    @Test
    public void myFavouritesTravelOverTls() {
        openProfile("Lina Haddad");
        view(activity, R.id.profileFragment_btn_favoriteCount).performClick();
        settle();
        assertEquals(1, gridCount());
        // The recorded cleartext paths, joined into one string, must not name the favourites
        // request; the same string serves as the failure message.
        assertFalse(server.cleartextPaths().toString(), server.cleartextPaths().toString().contains("get_my_fav_image"));
    }

    @Test
    public void aPictureThatCannotBeReadShowsWhyAndTheProfileStaysOpen() {
        openProfile("Lina Haddad");
        view(activity, R.id.profileFragment_txt_modify).performClick();
        settle();
        view(activity, R.id.editProfile_txt_changePic).performClick();
        // HiddenActivity comes from the image picker library; its start is only recorded, so the
        // test builds it from that intent.
        HiddenActivity picker = Robolectric.buildActivity(HiddenActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Answers the picker's own request with RESULT_OK and the URI of gone.jpg in the cache
        // folder, a file this test never writes, so reading it fails.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg"))));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // The failure dialog names the file, and the edit screen stays shown.
        assertTrue(alertText().contains("gone.jpg"));
        assertTrue(shown() instanceof EditProfileFragment);
    }
}
