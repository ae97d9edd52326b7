/*
 * Shows the profile of the user whose id is given to newInstance: name, user name, description,
 * photo, verified badge, favorite and post counts, and a row of visited-country flags. onCreate
 * restores the id from the arguments. onCreateView inflates the views and asks a new
 * UserController for that user's data, and only when the request completes does setUserController
 * fill the views. The back bar pops the back stack.
 */
package com.welravik.travelapp.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.welravik.travelapp.views.customviews.CircularImageLoader;
import com.welravik.travelapp.views.customviews.CountryImage;

import java.util.Locale;

import rx.Subscriber;

public class Profile extends Fragment implements View.OnClickListener {

    // views
    private TextView txt_name, txt_userName, txt_description;
    private CircularImageLoader userImageView;
    private Button btn_favCount, btn_shareCount;
    private LinearLayout back;
    private RelativeLayout profileFragment_rLayout_favCount, profileFragment_rLayout_shareCount;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout lLayout_flags;
    private ImageView img_verified;

    private TextView txt_signOut, txt_modify;
    // fields
    private String mUserPostId;

    public Profile() {
    }

    /**
     * The id is set on the field and kept in the arguments, so that onCreate reads it back when the
     * system recreates the fragment.
     */
    public static Profile newInstance(String USERID) {
        Profile fragment = new Profile();
        fragment.mUserPostId = USERID;
        Bundle args = new Bundle();
        args.putString("userid", USERID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mUserPostId = getArguments().getString("userid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base Fragment builds no view here, and its result is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        final View mainView = inflater.inflate(R.layout.profile_view_fragment, container, false);

        back = (LinearLayout) mainView.findViewById(R.id.back);
        back.setOnClickListener(this);

        txt_name = (TextView) mainView.findViewById(R.id.profileFragment_txt_name);
        txt_userName = (TextView) mainView.findViewById(R.id.profileFragment_txt_userName);
        txt_description = (TextView) mainView.findViewById(R.id.profileFragment_txt_description);
        userImageView = (CircularImageLoader) mainView.findViewById(R.id.profileFragment_img_userImage);
        img_verified = (ImageView) mainView.findViewById(R.id.profileFragment_img_verified);
        btn_favCount = (Button) mainView.findViewById(R.id.profileFragment_btn_favoriteCount);
        profileFragment_rLayout_favCount = (RelativeLayout) mainView.findViewById(R.id.profileFragment_rLayout_favCount);
        btn_shareCount = (Button) mainView.findViewById(R.id.profileFragment_btn_shareCount);
        profileFragment_rLayout_shareCount = (RelativeLayout) mainView.findViewById(R.id.profileFragment_rLayout_shareCount);

        horizontalScrollView = (HorizontalScrollView) mainView.findViewById(R.id.profileFragment_horizontalScroll_container);
        lLayout_flags = (LinearLayout) mainView.findViewById(R.id.profileFragment_LLayout_flags);

        // The viewed traveller gets a controller of its own, so the logged-in user's stays as it
        // is. onError leaves the views unfilled.
        final UserController userController = new UserController(getActivity());
        // Only onCompleted acts; onNext ignores its Void items. Completion can arrive after the
        // view is gone, which setUserController checks for.
        userController.requestUsersData(mUserPostId).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                setUserController(userController);

            }

            @Override
            public void onError(Throwable e) {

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


    }

    @Override
    public void onClick(View v) {

        // The back bar is the only view that registers this listener, so only its id is checked.
        if (back.getId() == v.getId()) {

            getActivity().getSupportFragmentManager().popBackStack();

        }
    }


    protected void setUserController(UserController userController) {
        // The request can complete after the fragment has left its activity. getActivity is then
        // null and nothing is filled, which also keeps the CountryImage constructor below from
        // getting a null context.
        if (getActivity() == null) return;
        txt_name.setText(userController.getName());
        // A null user name hides its line. Any other value is shown with an "@" prefix.
        if (userController.getUserName() == null) {
            txt_userName.setVisibility(View.GONE);
        } else {
            txt_userName.setVisibility(View.VISIBLE);
            txt_userName.setText("@" + userController.getUserName());
        }
        // The counts are ints written as text, so 12 shows as "12".
        btn_favCount.setText(Integer.toString(userController.getTotalFavorite()));
        btn_shareCount.setText(Integer.toString(userController.getTotalPosts()));
        txt_description.setText(userController.getDescription());
        userImageView.setURL(userController.getImageURL());
        if (userController.isVerified()) {
            img_verified.setVisibility(View.VISIBLE);
        } else {
            img_verified.setVisibility(View.GONE);
        }

        // A null list hides the whole flag row, while an empty list shows the row with no flags.
        // Each country code adds one CountryImage to lLayout_flags, which is not cleared first.
        if (userController.getVisitedCountries() != null) {
            horizontalScrollView.setVisibility(View.VISIBLE);
            for (int i = 0; i < userController.getVisitedCountries().size(); i++) {
                final String countryCode = userController.getVisitedCountries().get(i);
                CountryImage img = new CountryImage(getActivity());
                img.setCountryInfo(getFlagResId(countryCode), countryCode, false);
                img.setParent(lLayout_flags);
                lLayout_flags.addView(img);
            }
        } else {
            horizontalScrollView.setVisibility(View.GONE);
        }

    }

    /**
     * Maps a code to a drawable named "flag_" plus the code in lower case, so "FR" looks up
     * flag_fr. getIdentifier returns 0 when no such drawable exists, and any exception, such as
     * one from a null code, also yields 0. Locale.ENGLISH keeps the lowercasing the same under
     * every device locale.
     */
    private int getFlagResId(String countryCode) {
        try {
            return getActivity().getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.ENGLISH), "drawable", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
}
