/*
 * Photo and video buttons open a camera-or-browse dialog; a camera choice first goes through
 * BaseActivity's permission check, and if that answers later, requestPermissionResult resumes it
 * using pendingCamera. Photos come through RxImagePicker, are copied to files in the app's
 * pictures folder and pile up in files, with refreshUi showing the newest and enabling next.
 * Videos come back through onActivityResult, are resolved to a path and leave at once for
 * PhotoCommentFragment without touching files. Next passes the gathered photos on.
 */
package com.welravik.travelapp.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.mlsdev.rximagepicker.RxImageConverters;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.adapters.DialogList;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.views.activities.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The capture screen of My travel: photos are taken or picked one by one and go on together to
 * PhotoCommentFragment (type 1); a video goes on alone (type 2).
 */
public class MyTravelFragment extends BaseFragment implements View.OnClickListener, BaseActivity.OnRequestPermissionListener {

    /**
     * Request code shared by the video camera intent and the video picker; onActivityResult
     * handles both alike.
     */
    private static final int VIDEO_CODE = 2;

    private ImageView img_preview;
    private Button btn_photo, btn_video, btn_next;
    /**
     * Photos in the order taken; fields of the fragment, so they survive its view being rebuilt
     * while the instance lives on.
     */
    private final List<File> files = new ArrayList<>();
    // Parallel to files; "true" would mark a front camera shot, which the picker does not report
    private final List<String> isFrontCamera = new ArrayList<>();
    // What the camera permission was asked for: 1 photo, 2 video
    private int pendingCamera;

    public static MyTravelFragment newInstance() {
        return new MyTravelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.fragment_my_travel, container, false);
        img_preview = (ImageView) mainView.findViewById(R.id.myTravel_img_preview);
        btn_photo = (Button) mainView.findViewById(R.id.myTravel_btn_photo);
        btn_photo.setOnClickListener(this);
        btn_video = (Button) mainView.findViewById(R.id.myTravel_btn_video);
        btn_video.setOnClickListener(this);
        btn_next = (Button) mainView.findViewById(R.id.myTravel_btn_next);
        btn_next.setOnClickListener(this);
        // Restores the preview and the next button from files whenever the view is rebuilt.
        refreshUi();
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every return to the front, so other screens' header settings do not linger
        // here.
        getBaseActivity().showHeaderView(false);
        getBaseActivity().showBottomBar(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == btn_photo.getId()) {
            showSourceDialog(1);
        } else if (view.getId() == btn_video.getId()) {
            showSourceDialog(2);
        } else if (view.getId() == btn_next.getId() && files.size() > 0) {
            // Type 1 marks a set of photos, as opposed to type 2 for a single video.
            addFragment(PhotoCommentFragment.newInstance(files, isFrontCamera, 1), true);
        }
    }

    /**
     * Camera (0) or browse (1), for a photo (type 1) or a video (type 2).
     */
    private void showSourceDialog(final int type) {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.shareOptions_camera));
        list.add(getString(R.string.shareOptions_browse));
        final DialogList dialogList = new DialogList(getBaseActivity());
        dialogList.setList(list);
        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
                dialogList.dismiss();
                // which is the row index in the order added above: 0 camera, 1 browse.
                if (which == 0) {
                    // Remembered before the check, because a permission answer that comes later
                    // through requestPermissionResult needs to know whether a photo or a video was
                    // wanted.
                    pendingCamera = type;
                    // Capture starts now only when the check returns true; otherwise it waits for
                    // requestPermissionResult.
                    if (getBaseActivity() != null && getBaseActivity().checkCameraPermission(MyTravelFragment.this))
                        capture(type);
                } else if (type == 1) {
                    requestPhoto(Sources.GALLERY);
                } else {
                    // Browsed videos go through the system picker and onActivityResult, not
                    // RxImagePicker.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    startActivityForResult(intent, VIDEO_CODE);
                }
            }
        });
        // Cancel has no listener, so it only closes the dialog.
        dialogList.setPositiveButton(getString(R.string.cancel), null);
        dialogList.setListItemColor(Color.BLACK);
        dialogList.show();
    }

    private void capture(int type) {
        // Type 1 takes a photo; any other value records a video.
        if (type == 1)
            requestPhoto(Sources.CAMERA);
        else
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_CODE);
    }

    /**
     * Copies the photo into the app's pictures folder and adds it to the list.
     */
    private void requestPhoto(Sources source) {
        RxImagePicker.with(getActivity()).requestImage(source).flatMap(new Func1<Uri, Observable<File>>() {
            @Override
            public Observable<File> call(Uri uri) {
                // The name comes from the current time in milliseconds, so photos taken in
                // different milliseconds do not overwrite each other.
                File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_image.jpeg");
                return RxImageConverters.uriToFile(getActivity(), uri, file);
            }
        }).subscribe(new Action1<File>() {
            @Override
            public void call(File file) {
                files.add(file);
                // One flag per photo keeps isFrontCamera the same length as files.
                isFrontCamera.add("false");
                refreshUi();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The message shows only while an activity is attached; files and flags are left
                // as they were.
                if (getBaseActivity() != null)
                    getBaseActivity().showMessage(throwable.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled, failed or empty results are ignored and the screen stays as it was.
        if (requestCode == VIDEO_CODE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // A null path means the content URI could not be resolved, and nothing opens.
            String path = MyController.getRealPathFromURI(getActivity(), data.getData(), "VIDEO");
            if (path != null) {
                // A video goes on alone in a one-item list, with one "false" flag so both lists
                // still match in length.
                List<File> video = new ArrayList<>();
                video.add(new File(path));
                List<String> flags = new ArrayList<>();
                flags.add("false");
                addFragment(PhotoCommentFragment.newInstance(video, flags, 2), true);
            }
        }
    }

    /**
     * Shows the last photo; next is on only while there are photos.
     */
    private void refreshUi() {
        // requestPhoto's callback can run when no view exists; the state in files is still kept
        // and shown at the next onCreateView.
        if (img_preview == null)
            return;
        btn_next.setEnabled(files.size() > 0);
        // Only the newest photo is previewed, e.g. after three photos, files.get(2).
        if (files.size() > 0)
            img_preview.setImageURI(Uri.fromFile(files.get(files.size() - 1)));
    }

    @Override
    public void requestPermissionResult(int requestCode, boolean granted) {
        // A refusal or another request code changes nothing; pendingCamera decides between photo
        // and video.
        if (requestCode == BaseActivity.CAMERA_CODE && granted)
            capture(pendingCamera);
    }
}
