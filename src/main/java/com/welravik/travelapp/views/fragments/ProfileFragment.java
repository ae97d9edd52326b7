/*
 * Shows the logged-in traveller's profile and routes taps on it to other screens, contact channels
 * and sign-out. onCreateView binds the views and starts a profile request on the logged-in
 * UserController. When that request completes, setUserController fills the name, counts, photo,
 * verified badge and flag strip. onClick decides what to do from the id of the tapped view.
 * Sign-out runs in two steps: signOutConfirm shows a dialog, and only its yes button calls
 * signOut, which opens the login screen and closes the current activities.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.modelsControllers.UserController;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.LoginActivity;
import com.welravik.travelapp.views.customviews.CircularImageLoader;
import com.welravik.travelapp.views.customviews.CountryImage;

import java.net.SocketException;
import java.util.Locale;

import rx.Subscriber;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    private TextView txt_signOut;
    private TextView txt_modify;
    private TextView txt_name;
    private TextView txt_userName;
    private TextView txt_description;
    private Button btn_favCount;
    private Button btn_contactus;
    private Button btn_shareCount;
    private RelativeLayout profileFragment_rLayout_favCount;
    private RelativeLayout profileFragment_rLayout_contactus;
    private RelativeLayout profileFragment_rLayout_shareCount;
    private CircularImageLoader userImageView;
    private ImageView img_verified;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout lLayout_flags;
    /**
     * Contact icons; onClick either starts an intent or opens a web view fragment for each of
     * them.
     */
    private ImageView mail_img, website_img, instagram_img, twitter_img, snapchat_img;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment machinery attaches the returned
        // view itself.
        View mainView = inflater.inflate(R.layout.profile_fragment, container, false);

        mail_img = (ImageView) mainView.findViewById(R.id.mail_img);
        website_img = (ImageView) mainView.findViewById(R.id.website_img);
        instagram_img = (ImageView) mainView.findViewById(R.id.instagram_img);
        twitter_img = (ImageView) mainView.findViewById(R.id.twitter_img);
        snapchat_img = (ImageView) mainView.findViewById(R.id.snapchat_img);

        // Every clickable view in this screen shares this fragment as its listener, so onClick
        // must tell them apart by view id.
        mail_img.setOnClickListener(this);
        website_img.setOnClickListener(this);
        instagram_img.setOnClickListener(this);
        twitter_img.setOnClickListener(this);
        snapchat_img.setOnClickListener(this);

        txt_signOut = (TextView) mainView.findViewById(R.id.profileFragment_txt_signOut);
        txt_signOut.setOnClickListener(this);
        txt_modify = (TextView) mainView.findViewById(R.id.profileFragment_txt_modify);
        txt_modify.setOnClickListener(this);
        txt_name = (TextView) mainView.findViewById(R.id.profileFragment_txt_name);
        txt_userName = (TextView) mainView.findViewById(R.id.profileFragment_txt_userName);
        txt_description = (TextView) mainView.findViewById(R.id.profileFragment_txt_description);
        btn_favCount = (Button) mainView.findViewById(R.id.profileFragment_btn_favoriteCount);
        // The favourites count button and the layout around it both lead to the favourites screen,
        // so the whole row responds to taps; the share and contact rows below follow the same
        // pattern.
        btn_favCount.setOnClickListener(this);

        profileFragment_rLayout_contactus = (RelativeLayout) mainView.findViewById(R.id.profileFragment_rLayout_contactus);
        profileFragment_rLayout_contactus.setOnClickListener(this);
        profileFragment_rLayout_favCount = (RelativeLayout) mainView.findViewById(R.id.profileFragment_rLayout_favCount);
        profileFragment_rLayout_favCount.setOnClickListener(this);

        // contact us
        btn_contactus = (Button) mainView.findViewById(R.id.profileFragment_btn_contactus);
        btn_contactus.setOnClickListener(this);
        btn_shareCount = (Button) mainView.findViewById(R.id.profileFragment_btn_shareCount);
        btn_shareCount.setOnClickListener(this);
        profileFragment_rLayout_shareCount = (RelativeLayout) mainView.findViewById(R.id.profileFragment_rLayout_shareCount);
        profileFragment_rLayout_shareCount.setOnClickListener(this);
        userImageView = (CircularImageLoader) mainView.findViewById(R.id.profileFragment_img_userImage);
        img_verified = (ImageView) mainView.findViewById(R.id.profileFragment_img_verified);
        horizontalScrollView = (HorizontalScrollView) mainView.findViewById(R.id.profileFragment_horizontalScroll_container);
        lLayout_flags = (LinearLayout) mainView.findViewById(R.id.profileFragment_LLayout_flags);

        // The views stay unfilled until this request completes, because onNext carries only Void
        // and does nothing. The results are read back from the logged-in controller in
        // onCompleted.
        UserController.getLoggedInUser().requestUserData().subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                // The loading indicator is cleared on both the completion path and the error path.
                showLoading(false);
                // The request fills the logged-in controller, so the same instance is read back
                // here.
                setUserController(UserController.getLoggedInUser());
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                // The fragment may already be detached when the callback arrives, in which case
                // getBaseActivity() is null and nothing is shown.
                if (getBaseActivity() != null) {
                    // A socket failure gets the fixed no-internet text, a failed token check sends
                    // the user to log in again, and any other error shows its own message.
                    if (e instanceof SocketException) {
                        getBaseActivity().showMessage(R.string.noInternet);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().equalsIgnoreCase("Token verification failed")) {
                        getBaseActivity().loginAgain();
                    } else if (getBaseActivity() != null) {
                        getBaseActivity().showMessage(e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is hidden on every resume, not only on creation, so it also stays hidden when
        // the user returns to this screen from another one.
        getBaseActivity().showHeaderView(false);
    }

    @Override
    public void onClick(View view) {
        // The tapped view's id is compared with each stored view in turn, and the first match
        // wins; an id that matches nothing is ignored.
        if (this.txt_signOut.getId() == view.getId()) {
            signOutConfirm();
        } else if (this.txt_modify.getId() == view.getId()) {
            addFragment(new EditProfileFragment(), true);
        } else if ((this.btn_favCount.getId() == view.getId()) ||
                (this.profileFragment_rLayout_favCount.getId() == view.getId())) {
            FavoriteFragment favorites = new FavoriteFragment();
            getBaseActivity().addContentFragment(favorites, true);
        } else if ((this.btn_shareCount.getId() == view.getId()) ||
                (this.profileFragment_rLayout_shareCount.getId() == view.getId())) {
            PostsFragment posts = new PostsFragment();
            getBaseActivity().addContentFragment(posts, true);
        } else if ((this.btn_contactus.getId() == view.getId()) ||
                (this.profileFragment_rLayout_contactus.getId() == view.getId())) {
            ContactUsFragment contactus = new ContactUsFragment();
            getBaseActivity().addContentFragment(contactus, true);
        } else if (mail_img.getId() == view.getId()) {
            // The email intent carries a fixed subject and body and a mailto address. NEW_TASK
            // lets the mail app open in its own task.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject of email");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Body of email");
            emailIntent.setData(Uri.parse("mailto:info@wanderco.example"));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(emailIntent);
        } else if (website_img.getId() == view.getId()) {

            addFragment(WebViewFragment.newInstance("http://www.wanderco.example/"),
                    true);

        } else if (instagram_img.getId() == view.getId()) {
            addFragment(WebViewFragment.newInstance(
                    "https://www.instagram.com/wanderco/"), true);
        } else if (twitter_img.getId() == view.getId()) {
            // intent stays null unless the package lookup below succeeds; that is how the code
            // after the try block knows which path was taken.
            Intent intent = null;
            try {
                // get the Twitter app if possible
                getActivity().getPackageManager().getPackageInfo(
                        "com.twitter.android", 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://twitter.com/wanderco"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                // no Twitter app, fall back to the web view
                addFragment(WebViewFragment.newInstance(
                        "https://twitter.com/wanderco"), true);

            }
            // Starts the intent only when the lookup succeeded; otherwise the catch block has
            // already opened the web view.
            if (intent != null) {
                startActivity(intent);
            }
        } else if (snapchat_img.getId() == view.getId()) {
            addFragment(WebViewFragment.newInstance(
                    "https://www.snapchat.com/add/wanderco"), true);
        }
    }

    /**
     * Runs only after the user confirms in signOutConfirm. On completion it opens the login
     * screen, and on error it shows the error message if the fragment is still attached.
     */
    protected void signOut() {
        UserController.signOut().subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                Intent changeActivity = new Intent(getActivity(), LoginActivity.class);
                // CLEAR_TOP together with NEW_TASK puts the login activity on top in place of the
                // stacked screens, so pressing back does not return to the profile.
                changeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The destinations activity is tracked by a static reference and is finished
                // explicitly, so it does not stay alive under the login screen.
                if (DestinationsActivity.myDestinationActivity != null) {
                    DestinationsActivity.myDestinationActivity.finish();
                }
                // The login activity is started before this activity finishes, so there is always
                // a screen to show.
                startActivity(changeActivity);
                getBaseActivity().finish();
            }

            @Override
            public void onError(Throwable e) {
                if (getBaseActivity() != null) {
                    getBaseActivity().showMessage(e.getLocalizedMessage());
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    /**
     * Builds the confirmation dialog from a custom layout, so its buttons are wired by hand and
     * not through the builder's button API.
     */
    public void signOutConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        LayoutInflater inflater = getBaseActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.signout_alert, null);
        builder.setView(dialogView);
        // Because the dialog cannot be cancelled, the back key and taps outside it do not close
        // it; only its two buttons respond.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        Button noBt = (Button) dialogView.findViewById(R.id.noBt);
        noBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button okBt = (Button) dialogView.findViewById(R.id.yesBt);
        okBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        dialog.show();

    }

    protected void setUserController(UserController userController) {
        // The data arrives asynchronously; if the fragment has lost its activity by then, the
        // whole update is skipped.
        if (getActivity() != null) {
            txt_name.setText(userController.getName());
            // A null username hides the row. Otherwise it is shown with a prefix, for example
            // "ana" becomes "@ana".
            if (userController.getUserName() == null) {
                txt_userName.setVisibility(View.GONE);
            } else {
                txt_userName.setVisibility(View.VISIBLE);
                txt_userName.setText("@" + userController.getUserName());
            }

            // The counts are ints converted to text, for example 12 favourites gives the label
            // "12".
            btn_favCount.setText(Integer.toString(userController.getTotalFavorite()));
            btn_shareCount.setText(Integer.toString(userController.getTotalPosts()));
            txt_description.setText(userController.getDescription());
            userImageView.setURL(userController.getImageURL());

            if (userController.isVerified()) {
                img_verified.setVisibility(View.VISIBLE);
            } else {
                img_verified.setVisibility(View.GONE);
            }

            // A null list hides the whole flag strip. An empty list shows the strip with no flags
            // in it.
            if (userController.getVisitedCountries() != null) {
                horizontalScrollView.setVisibility(View.VISIBLE);
                // Each call appends flags to lLayout_flags without removing the ones already
                // there.
                for (int j = 0; j < userController.getVisitedCountries().size(); j++) {
                    String CountryCode = userController.getVisitedCountries().get(j);
                    // flagID is 0 when no matching drawable exists.
                    int flagID = getFlagResId(CountryCode);
                    CountryImage imageView = new CountryImage(getBaseActivity());
                    // The traveller's own flags can be removed; the next profile save sends the rest.
                    imageView.setCountryInfo(flagID, CountryCode,true);
                    imageView.setParent(lLayout_flags);
                    lLayout_flags.addView(imageView);
                }
            } else {
                horizontalScrollView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the flag drawable for a country code by name, for example "IT" gives "flag_it". It
     * returns 0 when the lookup finds nothing or throws.
     */
    private int getFlagResId(String code) {

        int rid = 0;

        try {
            rid = getActivity().getResources()
                    .getIdentifier(
                            "flag_" + code.toLowerCase(Locale.ENGLISH),
                            "drawable", getActivity().getPackageName());

        } catch (Exception e) {
            // A failure, such as the activity being gone, is only logged, and the default 0 is
            // returned.
            e.printStackTrace();
        }
        return rid;
    }
}
