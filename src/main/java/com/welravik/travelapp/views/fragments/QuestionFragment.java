/*
 * Shows one post's comment thread and lets the user reply with text plus an optional attachment: a
 * camera photo, a gallery image, or a picked map location whose snapshot becomes the image. The
 * PostController must be handed in through setPostController before the view is created, because
 * onCreateView loads all post data through it and onResume reads its title and user image. The
 * fields fileToUpload and lastLocation hold the pending attachment, and canShare, the upload
 * button's icon and the thumbnail all follow them. sendComment passes text and attachment to the
 * controller and clears the attachment once the send completes.
 */
package com.welravik.travelapp.views.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.mlsdev.rximagepicker.RxImageConverters;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.adapters.DialogList;
import com.welravik.travelapp.controllers.adapters.QuestionAdapter;
import com.welravik.travelapp.controllers.modelsControllers.CommentController;
import com.welravik.travelapp.controllers.modelsControllers.PostController;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.welravik.travelapp.views.customviews.UserImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Acts as its own click listener for send, upload and thumbnail, and as the activity's permission
 * listener so that a granted camera request resumes captureImage.
 */
public class QuestionFragment extends BaseFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BaseActivity.OnRequestPermissionListener {

    /**
     * Source of the post, its comments and the send call; it is only assigned by setPostController
     * and is read from onCreateView onward.
     */
    private PostController postController;
    private EditText edit_comment;
    private TextView txt_send;
    private ImageButton btn_upload;
    /**
     * Pending image; it is first set to the copy destination and then replaced by the file the
     * copy emits, and it is cleared on delete or after a successful send.
     */
    private File fileToUpload;
    private LinearLayout lLayout_addComment;
    private RecyclerView recyclerView;

    private ImageView img_thumb;
    private GoogleApiClient googleApiClient;
    /**
     * Pending location, set from a map pick or from the fused location callbacks; a non-null value
     * means an attachment exists, even without an image.
     */
    private Location lastLocation;
    /**
     * Stream of the comment box's text, built in bindViews.
     */
    private Observable<CharSequence> observable_textChange;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(R.layout.question_fragment, container, false);

        txt_send = (TextView) mainView.findViewById(R.id.questionFragment_txt_send);
        txt_send.setOnClickListener(this);

        btn_upload = (ImageButton) mainView.findViewById(R.id.questionFragment_btn_upload);
        btn_upload.setOnClickListener(this);

        // Send starts unclickable and dimmed to 0.2 alpha; the text watcher in bindViews is what
        // turns it on.
        txt_send.setClickable(false);
        txt_send.setAlpha(0.2f);
        edit_comment = (EditText) mainView.findViewById(R.id.questionFragment_edit_comment);


        recyclerView = (RecyclerView) mainView.findViewById(R.id.questionFragment_RecyclerView);

        // Runs after btn_upload is found; with true it only sets the upload icon, so img_thumb,
        // still unassigned here, is not touched.
        adjustButtonUploadImage(true);

        bindViews();

        img_thumb = (ImageView) mainView.findViewById(R.id.questionFragment_img_mapThumb);
        img_thumb.setOnClickListener(this);

        // The header's left image opens the post author's profile, passing the author id under the
        // "userid" key.
        final UserImageView img_leftImage = (UserImageView) getBaseActivity().getHeaderBar().findViewById(R.id.headerbar_img_leftView);
        img_leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ProfileViewFragment profileViewFragment = new ProfileViewFragment();
                Bundle data = new Bundle();
                data.putString("userid", postController.getUserId());
                profileViewFragment.setArguments(data);
                ((BaseActivity) getActivity()).addContentFragment(profileViewFragment, true);
            }
        });


        // The spinner stays up until the load completes or fails; each emitted list rebuilds the
        // recycler.
        showLoading(true);
        postController.getAllPostData().subscribe(new Subscriber<List<CommentController>>() {
            @Override
            public void onCompleted() {
                showLoading(false);
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                Logger.e(e);
                // A socket failure means no connection, and the token message forces a new login;
                // any other error is only logged.
                if (e instanceof SocketException) {
                    getBaseActivity().showMessage(R.string.noInternet);
                } else {
                    if ("Token verification failed".equalsIgnoreCase(e.getLocalizedMessage())) {
                        getBaseActivity().loginAgain();
                    }
                }
            }

            @Override
            public void onNext(List<CommentController> commentControllers) {

                // A solved post hides the reply bar, so no more comments can be added.
                if (postController.isSolved()) {
                    hideCommentView(true);
                } else {
                    hideCommentView(false);
                }

                initRecycler();

            }
        });


        lLayout_addComment = (LinearLayout) mainView.findViewById(R.id.questionFragment_lLayout_bottom);


        return mainView;
    }

    /**
     * Builds a fresh adapter over the controller in a vertical list and gives it a back-reference
     * so it can call into this fragment.
     */
    private void initRecycler() {
        QuestionAdapter questionAdapter = new QuestionAdapter(getBaseActivity(), postController);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(questionAdapter);
        questionAdapter.setQuestionFragment(this);
    }

    private void bindViews() {
        // RxTextView emits the current text on subscribe, so the send state matches the box right
        // away.
        observable_textChange = RxTextView.textChanges(edit_comment);

        observable_textChange.map(new Func1<CharSequence, Boolean>() {
            @Override
            public Boolean call(CharSequence charSequence) {
                // For example "" maps to false, giving alpha 0.2 and no clicks, while "a" maps to
                // true, giving full alpha and clicks.
                return charSequence.length() > 0;
            }
        })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        txt_send.setAlpha(aBoolean ? 1 : 0.2f);
                        txt_send.setClickable(aBoolean);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // set header bar
        getBaseActivity().showHeaderView(true);
        // decode returns "" when there is nothing to decode, so the raw title is used in that
        // case.
        String title=decode(postController.getTitle());

        // An empty result means the title held no escapes, so the raw title is shown instead.
        if(title.equalsIgnoreCase("")){
            getBaseActivity().setHeaderTitle(postController.getTitle());
        }else{
            getBaseActivity().setHeaderTitle(title);
        }
        getBaseActivity().setHeaderLeftImage(postController.getUserImage(), postController.isUserVerified());
        getBaseActivity().showBottomBar(false);


    }


    /**
     * Decodes the \\uXXXX escapes of the title, keeping the text around them; returns an empty
     * string when it holds none, or a piece that is not one.
     */
    public String decode(String title) {
        String[] data = title.split("\\\\u");
        String text = "";

        // Index 0 is whatever came before the first escape. Every later piece must start with a
        // four-digit hex escape; any other piece, or a title with no escape, as in a plain word
        // like "run" or "Cuba", gives the empty result that lets the raw title show.
        try {
            for (int i = 1; i < data.length; i++) {
                // For a piece "0041bc", the first four characters parse as hex 65, giving 'A', and
                // the rest "bc" is kept after it.
                int val = Integer.parseInt(data[i].substring(0, 4), 16);
                text += (char) val + data[i].substring(4);
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return "";
        }
        if (data.length > 1)
            text = data[0] + text;

        return text;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        observable_textChange.unsubscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Must run before the fragment's view is created, since onCreateView and onResume read the
     * controller.
     */
    public void setPostController(PostController postController) {
        this.postController = postController;
    }

    @Override
    public void onClick(View view) {

        // Clicks are told apart by view id: send, upload or delete, or the thumbnail preview.
        if (view.getId() == txt_send.getId()) {
            sendComment();
        } else if (btn_upload.getId() == view.getId()) {
            // The same button adds an attachment when none is pending and deletes the pending one
            // otherwise; its icon shows which of the two it will do.
            if (canShare()) {
                //showOptions
                adjustButtonUploadImage(true);
                img_thumb.setVisibility(View.GONE);
                showShareDialog();
            } else //delete the image and location
            {
                fileToUpload = null;
                lastLocation = null;
                img_thumb.setVisibility(View.GONE);
                adjustButtonUploadImage(true);
            }
        } else if (img_thumb.getId() == view.getId())
            showImage();

    }

    /**
     * Offers three sources whose list positions the listener relies on: 0 is camera, 1 is gallery,
     * 2 is map.
     */
    private void showShareDialog() {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.shareOptions_camera));
        list.add(getString(R.string.shareOptions_browse));
        list.add(getString(R.string.shareOptions_location));
        final DialogList dialogList = new DialogList(getBaseActivity());
        dialogList.setList(list);
        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
                if (which == 0) { // camera
                    captureImage();
                    dialogList.dismiss();
                } else if (which == 1) {
                    // Gallery pick: the thumbnail shows the chosen uri at once, while the image is
                    // copied into the app's external pictures folder under a millisecond-stamped
                    // name.
                    RxImagePicker.with(getActivity()).requestImage(Sources.GALLERY).flatMap(new Func1<Uri, Observable<File>>() {
                        @Override
                        public Observable<File> call(final Uri uri) {

                            adjustButtonUploadImage(false);
                            img_thumb.setVisibility(View.VISIBLE);
                            img_thumb.setImageURI(uri);

                            fileToUpload = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_image.jpeg");
                            return RxImageConverters.uriToFile(getActivity(), uri, fileToUpload);
                        }
                    }).subscribe(new Action1<File>() {
                        @Override
                        public void call(File file) {
                            fileToUpload = file;
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // The error is shown only while the fragment is still attached to an
                            // activity.
                            if (getBaseActivity() != null) {
                                throwable.printStackTrace();
                                getBaseActivity().showMessage(throwable.getLocalizedMessage());
                            }

                        }


                    });


                    dialogList.dismiss();
                } else if (which == 2) { // map

                    // The map screen gives two streams: the picked LatLng sets lastLocation, and
                    // its bitmap snapshot becomes the image file. Both are subscribed before the
                    // screen is added, so neither result is missed.
                    RxMapFragment rxMapFragment = new RxMapFragment();
                    rxMapFragment.getLocationSubscriber().subscribe(new Action1<LatLng>() {
                        @Override
                        public void call(LatLng latLng) {
                            if (latLng != null) {
                                // The Location is built with an empty provider name and only
                                // latitude and longitude set, which is all sendComment and
                                // showImage read.
                                lastLocation = new Location("");
                                lastLocation.setLatitude(latLng.latitude);
                                lastLocation.setLongitude(latLng.longitude);
                                img_thumb.setVisibility(View.VISIBLE);
                                adjustButtonUploadImage(false);
                            }
                        }
                    });

                    // The snapshot is shown as the thumbnail, inserted into MediaStore to obtain a
                    // content uri, and then copied into the pictures folder the same way as a
                    // gallery image.
                    rxMapFragment.getBitmapBehaviorSubject().flatMap(new Func1<Bitmap, Observable<File>>() {
                        @Override
                        public Observable<File> call(Bitmap bitmap) {

                            img_thumb.setImageBitmap(bitmap);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
                            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, System.currentTimeMillis() + "_gpsImage.jpeg", null);
                            fileToUpload = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_image.jpeg");
                            return RxImageConverters.uriToFile(getBaseActivity(), Uri.parse(path), fileToUpload);

                        }
                    }).subscribe(new Action1<File>() {
                        @Override
                        public void call(File file) {
                            fileToUpload = file;
                        }
                    }, showCopyError);

                    addFragment(rxMapFragment, true);
                    dialogList.dismiss();
                }

            }
        });
        dialogList.setPositiveButton(getString(R.string.cancel), null);
        dialogList.setListItemColor(Color.BLACK);
        dialogList.show();
    }

    /** Shows why a camera photo or a map picture could not be copied, as for a gallery image, while attached. */
    private final Action1<Throwable> showCopyError = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            if (getBaseActivity() != null) {
                throwable.printStackTrace();
                getBaseActivity().showMessage(throwable.getLocalizedMessage());
            }
        }
    };

    /**
     * Without camera permission nothing happens here; the permission answer returns through
     * requestPermissionResult, which calls this method again on a grant.
     */
    private void captureImage() {
        if (checkPermission()) {
            RxImagePicker.with(getActivity()).requestImage(Sources.CAMERA).flatMap(new Func1<Uri, Observable<File>>() {
                @Override
                public Observable<File> call(final Uri uri) {

                    adjustButtonUploadImage(false);
                    img_thumb.setVisibility(View.VISIBLE);
                    img_thumb.setImageURI(uri);

                    fileToUpload = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_image.jpeg");
                    return RxImageConverters.uriToFile(getActivity(), uri, fileToUpload);
                }
            }).subscribe(new Action1<File>() {
                @Override
                public void call(File file) {
                    fileToUpload = file;
                }
            }, showCopyError);

        }
    }

    /**
     * False when the fragment is detached, so no request is made.
     */
    private boolean checkPermission() {
        return getBaseActivity() != null && getBaseActivity().checkCameraPermission(this);
    }


    /**
     * true restores the upload icon and leaves the thumbnail as it is, so callers hide it
     * themselves; false shows the delete icon and makes the thumbnail visible.
     */
    private void adjustButtonUploadImage(boolean state) {
        if (state)
            btn_upload.setImageResource(R.drawable.ic_upload);
        else {
            btn_upload.setImageResource(R.drawable.ic_delete_white);
            img_thumb.setVisibility(View.VISIBLE);
        }


    }

    /**
     * True only when neither an image nor a location is pending.
     */
    private boolean canShare() {
        return fileToUpload == null && lastLocation == null;
    }

    /**
     * Send is disabled while the request runs so that repeated taps cannot start a second send. On
     * failure the text and attachment are kept so the user can retry.
     */
    private void sendComment() {

        showLoading(true);
        txt_send.setEnabled(false);
        Subscriber<Void> subscriber = new Subscriber<Void>() {
            @Override
            public void onCompleted() {

                showLoading(false);
                txt_send.setEnabled(true);

                // The adapter can still be missing if the first load never emitted, in which case
                // the list is built now.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    initRecycler();
                }
                // After a successful send, the box, both attachment fields, the thumbnail and the
                // upload icon all return to their empty state.
                edit_comment.setText("");
                lastLocation = null;
                fileToUpload = null;
                img_thumb.setVisibility(View.GONE);
                adjustButtonUploadImage(true);

            }

            @Override
            public void onError(Throwable e) {
                txt_send.setEnabled(true);
                showLoading(false);

                if (e instanceof SocketException) {
                    getBaseActivity().showMessage(R.string.noInternet);
                } else {

                    // An expired token sends the user to log in again; any other message is shown
                    // only while the fragment is attached.
                    if ("Token verification failed".equalsIgnoreCase(e.getLocalizedMessage())) {
                        getBaseActivity().loginAgain();

                    } else {


                        if (getBaseActivity() != null) {
                            getBaseActivity().showMessage(e.getLocalizedMessage());
                        }

                    }
                }


            }

            @Override
            public void onNext(Void aVoid) {

            }
        };

        // Text, image and location go to the controller together; either attachment may be null.
        postController.sendComment(edit_comment.getText().toString(), fileToUpload, lastLocation).subscribe(subscriber);

    }

    //*******************************************************************************************************************************//
    /**
     * location
     */

    @Override
    public void onConnected(@Nullable final Bundle bundle) {
        // When both location permissions are missing, a request is made on M and later and the
        // method returns without a location; below M nothing is asked.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getActivity().requestPermissions(permissions, BaseActivity.PERMISSION_LOCATIONS);
            }
            return;
        } else {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastLocation != null) {
                if (getBaseActivity() != null) {
                    getBaseActivity().showMessage(lastLocation.getLatitude() + " " + lastLocation.getLongitude());
                }
                // Once a location is found, the upload button is disabled, so no second attachment
                // can be added.
                btn_upload.setEnabled(false);


            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.e(getClass().getSimpleName(), "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.e(getClass().getSimpleName(), "onConnectionFailed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case BaseActivity.PERMISSION_LOCATIONS:
                // Only the first grant result is checked; both permissions are checked again
                // before the last known location is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);


                    if (lastLocation != null) {
                        double latitude = lastLocation.getLatitude();
                        double longitude = lastLocation.getLongitude();


                    }
                } else {
                    getBaseActivity().showMessage("no permissions to access the location");
                }
                break;


        }
    }

    /**
     * true removes the reply bar from the layout, and false shows it again.
     */
    public void hideCommentView(boolean value) {
        if (value) {
            lLayout_addComment.setVisibility(View.GONE);
        } else {
            lLayout_addComment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the thumbnail's drawable in a full-screen dialog with a transparent background.
     */
    public void showImage() {
        final Dialog builder = new Dialog(getBaseActivity(), android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView imageView = new ImageView(getBaseActivity());
        imageView.setImageDrawable(img_thumb.getDrawable());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping opens the map of a location attachment; an image alone just closes.
                if (lastLocation != null) {
                    RxMapFragment rxMapFragment = new RxMapFragment();
                    rxMapFragment.setLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

                    addFragment(rxMapFragment, true);
                }

                builder.dismiss();

            }
        });
        //add the imageView layout to the dialog here
        builder.addContentView(imageView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        builder.show();
    }

    @Override
    public void requestPermissionResult(int requestCode, boolean result) {
        switch (requestCode) {
            case BaseActivity.CAMERA_CODE: {
                if (result) {
                    captureImage();
                }
                break;
            }
        }
    }

    /**
     * Writes the bitmap as a PNG into a profile folder under external storage, named by a
     * yyyyMMdd_HHmmss stamp. The file is returned even when writing failed, since the exception is
     * only printed.
     */
    public File saveFinalImage(Bitmap bm) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Travel/images/profile/");
        dir.mkdirs();
        String saveImageName = "profile_" + (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date()) + ".png";
        File file = new File(dir, saveImageName);
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);

            bm.compress(Bitmap.CompressFormat.PNG, 50, output);

            output.flush();
            output.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return file;
    }
}
