/*
 * A question is built in a PostController that lives as long as the fragment; the type text opens
 * CategoriesFragment on that same controller, and the view reads the type and any picked image
 * back whenever it is rebuilt. onResume makes the header's send text call onClick, whose last
 * branch validates and calls sendPost. sendPost copies title and description into the controller
 * and subscribes to CountryController.addPost with the image file, closing the screen on
 * completion and sorting errors into no internet, login again, or the raw message.
 */
package com.welravik.travelapp.views.fragments;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mlsdev.rximagepicker.RxImageConverters;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.modelsControllers.CountryController;
import com.welravik.travelapp.controllers.modelsControllers.PostController;

import java.io.File;
import java.net.SocketException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Writes a new question in the country of setCountryController: title, description, a type
 * picked in CategoriesFragment, and an optional image. The header's send text posts it, and
 * success goes back to the list, where the new post is first.
 */
public class NewChatFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set by setCountryController; sendPost calls addPost on it.
     */
    private CountryController countryController;
    // Kept over the trip to CategoriesFragment, which sets its type
    private PostController postController;
    private EditText edit_title, edit_description;
    private TextView txt_type;
    private ImageView img_image;
    /**
     * Copy of the picked image in the app's pictures folder; stays null when none is picked, and
     * is handed to addPost as it is.
     */
    private File imgFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postController = new PostController(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.fragment_new_chat, container, false);
        edit_title = (EditText) mainView.findViewById(R.id.newChat_edit_title);
        edit_description = (EditText) mainView.findViewById(R.id.newChat_edit_description);
        txt_type = (TextView) mainView.findViewById(R.id.newChat_txt_type);
        txt_type.setOnClickListener(this);
        img_image = (ImageView) mainView.findViewById(R.id.newChat_img_image);
        img_image.setOnClickListener(this);
        // Brings back the image and the chosen type when the view is rebuilt while the fragment
        // lives on.
        if (imgFile != null)
            img_image.setImageURI(Uri.fromFile(imgFile));
        if (postController.getPostType() != null)
            txt_type.setText(postController.getPostType().getTypeName());
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().showHeaderView(true);
        getBaseActivity().showBottomBar(false);
        getBaseActivity().setHeaderTitle(R.string.add_post);
        // The send text gets this fragment as its listener, so its clicks land in onClick and fall
        // through to the last branch.
        getBaseActivity().setHeaderLeftText(R.string.send, this);
    }

    /**
     * Must be called before the fragment is shown; the post goes to this country.
     */
    public void setCountryController(CountryController countryController) {
        this.countryController = countryController;
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id; a click that is neither the type text nor the image is the
        // header's send text.
        if (view.getId() == txt_type.getId()) {
            CategoriesFragment categoriesFragment = new CategoriesFragment();
            // Handing over the same controller means the type picked there is set on the object
            // this fragment later posts.
            categoriesFragment.setPostController(postController);
            addFragment(categoriesFragment, true);
        } else if (view.getId() == img_image.getId()) {
            pickImage();
        } else if (isValidInput()) {
            sendPost();
        }
    }

    private void pickImage() {
        // Only the gallery is offered here, not the camera.
        RxImagePicker.with(getActivity()).requestImage(Sources.GALLERY).flatMap(new Func1<Uri, Observable<File>>() {
            @Override
            public Observable<File> call(Uri uri) {
                // The preview shows the picked URI at once, before the copy below has finished.
                img_image.setImageURI(uri);
                File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_image.jpeg");
                return RxImageConverters.uriToFile(getActivity(), uri, file);
            }
        }).subscribe(new Action1<File>() {
            @Override
            public void call(File file) {
                // imgFile is set only once the copy succeeds; a send before then goes without the
                // image.
                imgFile = file;
            }
        });
    }

    private boolean isValidInput() {
        // All three checks run, so every missing part is marked at once.
        boolean isValid = true;
        if (TextUtils.isEmpty(edit_title.getText().toString())) {
            edit_title.getBackground().setColorFilter(getResources().getColor(R.color.colorRed), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }
        if (TextUtils.isEmpty(edit_description.getText().toString())) {
            edit_description.getBackground().setColorFilter(getResources().getColor(R.color.colorRed), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }
        // addPost sends the type id, so a type must be picked
        if (postController.getPostType() == null) {
            // The type is marked through its text color, since it is a TextView and not an edit
            // field.
            txt_type.setTextColor(getResources().getColor(R.color.colorRed));
            isValid = false;
        }
        return isValid;
    }

    private void sendPost() {
        // Title and description reach the controller only here, at send time.
        postController.setTitle(edit_title.getText().toString());
        postController.setDescription(edit_description.getText().toString());
        // Turned off again on both completion and error.
        showLoading(true);
        countryController.addPost(postController, imgFile).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                showLoading(false);
                // The reply can arrive after the fragment has left its activity, so the activity
                // is checked before use.
                if (getBaseActivity() != null)
                    getBaseActivity().onBackPressed();
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                if (getBaseActivity() == null)
                    return;
                // A socket failure shows the no-internet text and the message is not looked at.
                if (e instanceof SocketException) {
                    getBaseActivity().showMessage(R.string.noInternet);
                } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().equalsIgnoreCase("Token verification failed")) {
                    getBaseActivity().loginAgain();
                } else {
                    getBaseActivity().showMessage(e.getLocalizedMessage());
                }
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });
    }
}
