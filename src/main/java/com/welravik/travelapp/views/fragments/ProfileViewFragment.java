/*
 * Shows another traveller's profile, read-only, from the user id passed in the fragment arguments.
 * onCreate reads the id, and onCreateView binds the views and requests that user's data into a new
 * UserController. When the request completes, setUserController fills the name, counts, photo,
 * badge and flag strip. The only click handled is the back control. The error handling and the
 * rendering are the same as on the own-profile screen, apart from how flags are added.
 */
package com.welravik.travelapp.views.fragments;

import android.os.Bundle;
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

import java.net.SocketException;
import java.util.Locale;

import rx.Subscriber;

public class ProfileViewFragment extends BaseFragment implements View.OnClickListener {

    private TextView txt_name;
    private LinearLayout back;
    private TextView txt_userName;
    private TextView txt_description;
    private Button btn_favCount;
    private Button btn_shareCount;
    private RelativeLayout profileFragment_rLayout_favCount;
    private RelativeLayout profileFragment_rLayout_shareCount;
    private CircularImageLoader userImageView;
    private ImageView img_verified;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout lLayout_flags;
    /**
     * Id of the user to display; it is set once in onCreate and read when the request is made in
     * onCreateView.
     */
    private String mUserPostId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read from the "userid" argument. It stays null when the fragment was created without
            // arguments.
            mUserPostId = getArguments().getString("userid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.profile_view_fragment, container, false);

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
        // is; the request still carries the logged-in user's credentials.
        final UserController userController = new UserController(getActivity());
        // The view fields are filled only in onCompleted, from the controller that this request
        // loaded.
        userController.requestUsersData(mUserPostId).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                showLoading(false);
                // Passes the local controller, not the logged-in one, so the screen shows the
                // requested user.
                setUserController(userController);
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                // Errors are handled only while attached: a socket error shows the no-internet
                // text, a failed token check (case ignored, null-safe) starts a new login, and
                // other errors show their message.
                if (getBaseActivity() != null) {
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
        // Unlike the own-profile screen, this one checks the activity before hiding the header.
        if (getBaseActivity() != null) {
            getBaseActivity().showHeaderView(false);
        }
    }

    @Override
    public void onClick(View view) {
        // The back control is the only clickable view, and it hands the press to the activity's
        // normal back handling.
        if (this.back.getId() == view.getId()) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Skipped when the fragment has no activity. A null username hides its row, a null country
     * list hides the flag strip, and the flags are appended to any already in the layout.
     */
    protected void setUserController(UserController userController) {
        if (getActivity() != null) {
            txt_name.setText(userController.getName());
            if (userController.getUserName() == null) {
                txt_userName.setVisibility(View.GONE);
            } else {
                txt_userName.setVisibility(View.VISIBLE);
                txt_userName.setText("@" + userController.getUserName());
            }

            btn_favCount.setText(Integer.toString(userController.getTotalFavorite()));
            btn_shareCount.setText(Integer.toString(userController.getTotalPosts()));
            txt_description.setText(userController.getDescription());
            userImageView.setURL(userController.getImageURL());

            if (userController.isVerified()) {
                img_verified.setVisibility(View.VISIBLE);
            } else {
                img_verified.setVisibility(View.GONE);
            }

            if (userController.getVisitedCountries() != null) {
                horizontalScrollView.setVisibility(View.VISIBLE);
                for (int j = 0; j < userController.getVisitedCountries().size(); j++) {
                    String CountryCode = userController.getVisitedCountries().get(j);
                    int flagID = getFlagResId(CountryCode);
                    CountryImage imageView = new CountryImage(getBaseActivity());
                    // false here, where the own-profile screen passes true, so these flags are set
                    // up differently from the user's own.
                    imageView.setCountryInfo(flagID, CountryCode, false);
                    imageView.setParent(lLayout_flags);
                    lLayout_flags.addView(imageView);
                }
            } else {
                horizontalScrollView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a code to its "flag_" drawable in lowercase under the English locale, so "FR" gives
     * "flag_fr". It returns 0 when the drawable is not found or the lookup throws.
     */
    private int getFlagResId(String code) {

        int rid = 0;

        try {
            rid = getActivity().getResources()
                    .getIdentifier("flag_" + code.toLowerCase(Locale.ENGLISH), "drawable", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rid;
    }
}
