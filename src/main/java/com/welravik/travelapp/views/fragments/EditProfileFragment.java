/*
 * Lets the logged-in user edit name, user name, email, description and profile picture, and saves
 * them through UserController.updateProfile. onCreateView fills the fields from the logged-in user
 * and sends clicks on save, back, picture and password to the single onClick. A picture picked
 * from the gallery is copied into a file in the app's external pictures folder. That file is kept
 * in imgFile until a save completes, then deleted. While a save is in progress, the save button is
 * disabled and loading is shown until the subscriber gets completion or an error.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mlsdev.rximagepicker.RxImageConverters;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.modelsControllers.UserController;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.views.customviews.CircularImageView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.net.SocketException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class EditProfileFragment extends BaseFragment implements View.OnClickListener {

    // hold UI references
    private TextView txt_save, txt_back, txt_changeUserImage;
    private EditText edit_name, edit_userName, edit_email;
    private MaterialEditText edit_description;
    private Button btn_password;
    private CircularImageView userImageView;
    private ImageView img_verified;
    private LinearLayout mBackLayout;
    /**
     * Null until a picture is picked. It is sent with the profile update and removed after a
     * successful save.
     */
    private File imgFile;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.edit_profile, container, false);

        txt_save = (TextView) mainView.findViewById(R.id.editProfile_txt_save);
        txt_save.setOnClickListener(this);

        mBackLayout = (LinearLayout) mainView.findViewById(R.id.toolbar_back_layout);
        mBackLayout.setOnClickListener(this);

        LinearLayout logo = (LinearLayout)mainView.findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the logo opens a web page with an ACTION_VIEW intent, so the device's
                // browser handles it.
                Uri uri = Uri.parse("http://www.vendor.example");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });


        txt_changeUserImage = (TextView) mainView.findViewById(R.id.editProfile_txt_changePic);
        txt_changeUserImage.setOnClickListener(this);

        UserController loggedInUser = UserController.getLoggedInUser();

        edit_name = (EditText) mainView.findViewById(R.id.editProfile_edit_name);
        edit_name.setText(loggedInUser.getName());


        edit_userName = (EditText) mainView.findViewById(R.id.editProfile_edit_userName);
        edit_userName.setText(loggedInUser.getUserName());

        edit_description = (MaterialEditText) mainView.findViewById(R.id.editProfile_edit_description);
        edit_description.setText(loggedInUser.getDescription());

        edit_email = (EditText) mainView.findViewById(R.id.editProfile_edit_email);
        edit_email.setText(loggedInUser.getEmail());


        btn_password = (Button) mainView.findViewById(R.id.editProfile_btn_password);
        // The key is read exactly as spelled. A stored value other than "true" hides the password
        // button and the email field; a missing value (null) leaves both visible.
        String socialRegister = CashManager.getInstance().getData("socail_register");
        if (socialRegister != null && !socialRegister.equals("true")) {
            btn_password.setVisibility(View.GONE);
            edit_email.setVisibility(View.GONE);
        }
        btn_password.setOnClickListener(this);

        userImageView = (CircularImageView) mainView.findViewById(R.id.editProfile_img_userImage);
        userImageView.setImageURL(loggedInUser.getImageURL());
        userImageView.setOnClickListener(this);

        img_verified = (ImageView) mainView.findViewById(R.id.editProfile_img_verified);
        // The verified badge is shown only for a verified user.
        if (loggedInUser.isVerified()) {
            img_verified.setVisibility(View.VISIBLE);
        } else {
            img_verified.setVisibility(View.GONE);
        }


        return mainView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Hides the activity header each time this screen becomes visible.
        getBaseActivity().showHeaderView(false);
    }


    @Override
    public void onClick(View v) {
        // The picture itself and the "change picture" text both start the same gallery pick.
        if (userImageView.getId() == v.getId() || txt_changeUserImage.getId() == v.getId()) {
            // The target file is named from the current time in milliseconds, so each pick gets
            // its own file.
            imgFile = new File(this.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_image.jpeg");

            RxImagePicker.with(this.getActivity()).requestImage(Sources.GALLERY)
                    .flatMap(new Func1<Uri, Observable<File>>() {
                        @Override
                        public Observable<File> call(final Uri uri) {
                            // The preview shows the picked URI at once, before the copy into
                            // imgFile has finished.
                            userImageView.setImageURL(uri.toString());
                            return RxImageConverters.uriToFile(getActivity(), uri, imgFile);
                        }
                    })
                    .subscribe(new Action1<File>() {
                        @Override
                        public void call(File file) {
                            // The file produced by the converter replaces imgFile and is what a
                            // later save uploads.
                            imgFile = file;


                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // The fragment may already be detached when the error arrives, so the
                            // message is shown only while an activity is present.
                            if (getBaseActivity() != null)
                                getBaseActivity().showMessage(throwable.getLocalizedMessage());
                        }
                    });
        } else if (mBackLayout.getId() == v.getId()) {
            getBaseActivity().onBackPressed();
        } else if (txt_save.getId() == v.getId()) {
            String name = edit_name.getText().toString();
            String userName = edit_userName.getText().toString();
            String email = edit_email.getText().toString();
            String description = edit_description.getText().toString();

            boolean isValid = true;
            // The only check is the description length against the field's own maximum. The other
            // fields are sent as typed, even when empty.
            if (description.length() > edit_description.getMaxCharacters()) {
                isValid = false;
            }
            if (!isValid) {
                edit_description.setError("the max letters is " + edit_description.getMaxCharacters());
                return;
            }
            // Disabled so a second tap cannot start another update while this one is running; both
            // completion and error turn it back on.
            txt_save.setEnabled(false);
            showLoading(true);
            UserController.getLoggedInUser().updateProfile(name, userName, email, description, imgFile)
                    .subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                            // Only while still attached: this branch hides loading, deletes the
                            // temporary picture, clears imgFile so the next save does not resend
                            // it, and goes back.
                            if (getBaseActivity() != null) {
                                showLoading(false);
                                if (imgFile != null && imgFile.exists())
                                    imgFile.delete();
                                imgFile = null;
                                getBaseActivity().onBackPressed();
                                txt_save.setEnabled(true);

                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            txt_save.setEnabled(true);
                            Logger.e(e);
                            showLoading(false);

                            // A SocketException shows the no-internet message. An error whose
                            // message is "Token verification failed" sends the user to log in
                            // again. Any other error shows its own message.
                            if ((e instanceof SocketException) && getBaseActivity() != null) {
                                //no internet connection
                                getBaseActivity().showMessage(R.string.noInternet);
                            } else if ("Token verification failed".equalsIgnoreCase(e.getLocalizedMessage()) && getBaseActivity() != null)
                                getBaseActivity().loginAgain();
                            else if (getBaseActivity() != null)
                                getBaseActivity().showMessage(e.getLocalizedMessage());
                        }

                        @Override
                        public void onNext(Void aVoid) {

                        }
                    });


        } else if (btn_password.getId() == v.getId()) {
            ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
            // Opens the password reset screen through BaseFragment.addFragment.
            addFragment(resetPasswordFragment, true);
        }
    }

}
