/*
 * Shows one travel media item as a full-screen looping video and opens a rating screen when the
 * video is tapped. The item is either an online entry from a photo-list response or a saved
 * offline entry. A factory stores it on the instance and as Gson JSON in the arguments; onCreate
 * decodes it, onCreateView inflates the layout, and initUi picks the video source and wires the
 * touch and back handlers. The host must implement OnFragmentInteractionListener, which onAttach
 * checks and onDetach clears, and the touch handlers route the rating screen through it.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.activities.BaseActivity;

import java.io.File;

public class VideoPreviewFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private VideoView mVideoView;
    private OnFragmentInteractionListener mListener;
    private View view;
    private CityPhotosResponse.ImageList imagesList;
    private OfflineResponse.ImageDetail offLineImage;
    private Uri videoUri = null;
    private String videoUrl = null;

    public static VideoPreviewFragment newInstance(CityPhotosResponse.ImageList imagesList) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.setImageList(imagesList);
        return fragment;
    }

    public static VideoPreviewFragment newInstance(OfflineResponse.ImageDetail imageDetail) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.setOfflineData(imageDetail);
        return fragment;
    }

    private void setOfflineData(OfflineResponse.ImageDetail imageDetail) {
        offLineImage = imageDetail;
        // Kept in the arguments too, so that a fragment the system recreates reads it back in onCreate.
        Bundle args = new Bundle();
        args.putString("offline", new Gson().toJson(imageDetail));
        setArguments(args);
    }

    private void setImageList(CityPhotosResponse.ImageList imagesList) {

        this.imagesList = imagesList;
        Bundle args = new Bundle();
        // Stored under "online", the key that onCreate reads for the online item.
        args.putString("online", new Gson().toJson(imagesList));
        setArguments(args);
    }

    public VideoPreviewFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Each factory writes only one of the two keys. For the missing key getString yields
            // null and Gson returns null, so only one of imagesList and offLineImage ends up set,
            // and initUi branches on which one it is.
            imagesList = new Gson().fromJson(getArguments().getString("online"), CityPhotosResponse.ImageList.class);
            offLineImage = new Gson().fromJson(getArguments().getString("offline"), OfflineResponse.ImageDetail.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_video_preview, container, false);
        // initUi needs view to be assigned first, because it looks up every widget through it.
        initUi();
        return view;


    }

    private void initUi() {
        mVideoView = view.findViewById(R.id.videoview);

        // The source is picked by the factory the fragment came from, whatever the network at view
        // creation: the ImageList factory plays the online item, the ImageDetail factory the saved one.
        if (imagesList != null) {
            videoUrl = imagesList.getFile();

            // Only a URL that contains ".mp4" anywhere, such as "…/clip.mp4?x=1", gets a URI. Any
            // other URL leaves videoUri null, so nothing is played, though the tap handler is
            // still installed.
            if (videoUrl.contains(".mp4")) {
                videoUri = Uri.parse(videoUrl);
            }
            mVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every event of a gesture reaches here; only its release opens the rating screen.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The online rating screen receives the file URL, the image id, the media
                        // type "video" and the GPS value of the same item.
                        mListener.onFragmentInteraction(RatingFragment.newInstance(imagesList.getFile(), imagesList.getImageId(), "video", imagesList.getGps()), true);
                    }
                    return true;
                }
            });
        } else {
            // Takes the first saved path, so the offline item needs at least one entry in its path
            // list.
            videoUrl = offLineImage.getFilePaths().get(0);

            if (videoUrl.contains(".mp4")) {
                // Builds a file URI from a local path, whereas the online branch parses a network
                // URL.
                videoUri = Uri.fromFile(new File(videoUrl));
            }
            mVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // An offline item with no image id ignores the tap, and of a gesture only the
                    // release opens the rating screen. The event is still consumed, because true is
                    // returned either way.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP && offLineImage.getImageId() != null) {
                        // The whole saved item is passed to the rating screen, together with the
                        // media type "video".
                        mListener.onFragmentInteraction(RatingFragment.newInstance(offLineImage, 0, "video"), true);
                    }
                    return true;
                }
            });
        }
        // Playback is requested straight away. Looping is switched on only in the prepared
        // callback, after which the clip repeats until the view is torn down.
        if (videoUri != null) {
            mVideoView.setVideoURI(videoUri);
            mVideoView.requestFocus();
            mVideoView.start();
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
        }

        RelativeLayout backImg = view.findViewById(R.id.back_img);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top entry of the host's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Only a BaseActivity host has its bottom bar and header hidden for this screen; any other
        // host keeps them.
        if (getActivity() instanceof BaseActivity) {

            ((BaseActivity) getActivity()).showBottomBar(false);
            ((BaseActivity) getActivity()).showHeaderView(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking the host at attach time makes an unsuitable host fail at once, not at the first
        // tap on the video.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so the fragment keeps no reference to the activity it has left.
        mListener = null;
    }


}
