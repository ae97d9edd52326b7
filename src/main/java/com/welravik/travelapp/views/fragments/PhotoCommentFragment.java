/*
 * Shows one or more captured files above a comment form, lets the traveller pick a travel type, a
 * city and a map location, and posts everything through MyController.addImage. newInstance sets
 * the file list, the front-camera flags and the type, which initUi reads in onCreateView to build
 * either a photo pager (type 1) or a looping video view; it then fills the city spinner from the
 * cached country map and requests the type list, whose reply refreshUi turns into tappable icons.
 * The chosen type and location are kept in the static fields typeId and Gps, so they belong to the
 * class rather than to one instance. attempSubmit checks them together with the comment, the city
 * and the cached user id and token, posts, and on completion opens DestinationsActivity for the
 * chosen city. Photos can also be shared to Instagram, Twitter or Facebook from the current pager
 * page.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.cache.plus.ImageLoader;
import com.android.volley.error.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.adapters.PostAdapter;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.CountryModel;
import com.welravik.travelapp.models.mytravel.TypeResponse;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.MyTravelActivity;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Subscriber;

/**
 * Fragment for posting photos or a video with a comment, a type, a city and a map location,
 * and for sharing photos to social networks
 *
 */
public class PhotoCommentFragment extends Fragment implements View.OnClickListener{

    /**
     * Host activity, set in onAttach and cleared in onDetach; the map row and the back button use
     * it to swap in another fragment.
     */
    private OnFragmentInteractionListener mListener;
    private List<File> mFileList;
    private ViewPager mViewPager;
    private ImageView mSubmitImg;
    private ImageView mBackImg;
    /**
     * Location sent with the post; attempSubmit treats null as no location chosen and shows the
     * map marker.
     */
    public static String Gps=null;
    private ImageView mFaceBookShareImg;
    private ImageView mTwitterShareImg;
    private ImageView mInstagramShareImg;
    private PostAdapter postAdapt;
    private CirclePageIndicator mIndicator;
    private LinearLayout mapLayout;
    private ImageView mRemoveImg;
    /**
     * 1 builds the photo pager and enables the share and remove buttons; any other value shows the
     * first file as a video.
     */
    private int type;
    private FrameLayout mVideoFrame;
    private VideoView myVideoView;
    private List<TypeResponse.Result> mTypeList =new ArrayList<>();
    private LinearLayout mScrollLinear;
    private HorizontalScrollView mScrollView;
    private Spinner mSpinner;
    private ImageView mMapPin;
    /**
     * Cities in the same order as the spinner items, so a spinner position indexes this list
     * directly.
     */
    private CountryModel mCountryMap=new CountryModel();
    private ProgressBar mProgressBar;
    private android.widget.ImageView typeRedImage;
    private android.widget.ImageView commentRedImage;
    private android.widget.ImageView mapRedImage;
    private EditText mCommentEd;
    private List<String> isFrontCamera;
    /**
     * Type icons keyed by their position as a decimal string ("0", "1", ...), so the selection
     * code can walk them with a counter.
     */
    private HashMap<String, ImageView> imageMap=new HashMap<>();
    private CallbackManager callbackManager;
    private Uri videoUri=null;
    private String cityId;
    /**
     * Static, so a type picked earlier is still set when a new instance loads its icons, and
     * refreshUi fades that icon again.
     */
    private static String typeId=null;

    public PhotoCommentFragment() {

    }

    /**
     * creates a PhotoCommentFragment
     *
     * @param files     list of files to be viewed
     * @param isFrontCamera list of isFrontCamera
     * @param  type type of file 1 for image and 2 for video
     * @return PhotoCommentFragment instance
     */
    public static PhotoCommentFragment newInstance(List<File> files,List<String> isFrontCamera,int type) {
        // Values go through setFileList rather than an arguments bundle, so they are only present
        // on an instance made here.
        PhotoCommentFragment fragment = new PhotoCommentFragment();
        fragment.setFileList(files,isFrontCamera,type);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * setting list of files
     * @param files list of files
     * @param type type of file 1 for image and 2 for video
     */
    private void setFileList(List<File> files,List<String> isFrontCamera,int type) {
        // Must run before onCreateView, because initUi reads type and mFileList to choose between
        // pager and video.
        mFileList = files;
        this.type=type;
        this.isFrontCamera=isFrontCamera;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUi is called before the view is returned so every field it assigns is ready when
        // onResume runs.
        View view = inflater.inflate(R.layout.fragment_photo_comment, container, false);
        initUi(view);
        return view;


    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns, the three red validation markers are cleared until the
        // next submit attempt sets them.
        mapRedImage.setVisibility(View.GONE);
        typeRedImage.setVisibility(View.GONE);
        commentRedImage.setVisibility(View.GONE);
    }

    /**
     * initializing the UI
     *
     * @param view the parent view generally the layout..
     */
    private void initUi(View view) {
        // The red markers are looked up first because onResume and attempSubmit change their
        // visibility.
        typeRedImage = (android.widget.ImageView) view.findViewById(R.id.types_red_img);
        mapRedImage = (android.widget.ImageView) view.findViewById(R.id.mapping_red_img);
        commentRedImage = (android.widget.ImageView) view.findViewById(R.id.comment_red_img);

        mapLayout = (LinearLayout) view.findViewById(R.id.map_layout);

        mFaceBookShareImg = (ImageView) view.findViewById(R.id.facebook_share_img);
        mFaceBookShareImg.setOnClickListener(this);
        mTwitterShareImg = (ImageView) view.findViewById(R.id.twitter_share_img);
        mTwitterShareImg.setOnClickListener(this);
        mInstagramShareImg = (ImageView) view.findViewById(R.id.instagram_share_img);
        mInstagramShareImg.setOnClickListener(this);

        mScrollLinear = (LinearLayout) view.findViewById(R.id.types_layout);
        mScrollView = (HorizontalScrollView) view.findViewById(R.id.type_scroll);

        mProgressBar = (ProgressBar) view.findViewById(R.id.photo_comment_progress);
        // Tints the spinning drawable by multiplying it with the given colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(0xFF303344, android.graphics.PorterDuff.Mode.MULTIPLY);
        mSubmitImg = (ImageView) view.findViewById(R.id.photo_comment_submit_img);
        mBackImg = (ImageView) view.findViewById(R.id.photo_comment_back_img);
        mRemoveImg = (ImageView) view.findViewById(R.id.photo_comment_remove);
        mSubmitImg.setOnClickListener(this);
        mBackImg.setOnClickListener(this);
        /**Check if comment page will display video or not*/

        if (type==2){
            // A video has a single file, so there is nothing for the remove button to take out and
            // it is hidden but keeps its space.
            mRemoveImg.setVisibility(View.INVISIBLE);

        }else {
            mRemoveImg.setOnClickListener(this);
        }
        mViewPager = (ViewPager) view.findViewById(R.id.comment_viewpager);
        mVideoFrame = (FrameLayout) view.findViewById(R.id.video_frame);
        myVideoView = (VideoView) view.findViewById(R.id.video_view);
        if (type==1){
            mVideoFrame.setVisibility(View.GONE);

            // The pager shows one page per file; the front-camera flags are handed to the adapter
            // along with the files.
            postAdapt = new PostAdapter((MyTravelActivity) getActivity(), mFileList,isFrontCamera);

            mViewPager.setAdapter(postAdapt);

            mIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
            mIndicator.setViewPager(mViewPager);
        }else {
            // Sharing is offered for photos only, so the three share buttons are removed for a
            // video.
            mInstagramShareImg.setVisibility(View.GONE);
            mTwitterShareImg.setVisibility(View.GONE);
            mFaceBookShareImg.setVisibility(View.GONE);

            mViewPager.setVisibility(View.GONE);

            // Only the first file is played; further files in the list are not shown in video
            // mode.
            File videoFile=mFileList.get(0);
            if (videoFile!=null){
                videoUri=Uri.fromFile(videoFile);

                myVideoView.setVideoURI(videoUri);

                myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Looping is set once the player is prepared, so the clip replays until
                        // the screen is left.
                        mp.setLooping(true);
                    }
                });

                myVideoView.start();
            }

        }



        mSpinner = (Spinner) view.findViewById(R.id.photo_comment_cities_spinner);
        // Needs mSpinner to be found first, since the adapter is set on it.
        setSpinnerData();

        mMapPin = (ImageView) view.findViewById(R.id.mapping_img);
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map only when GPS is on; otherwise isGpsEnabled has already shown the
                // alert and the tap does nothing more.
                if(isGpsEnabled()){
                    ((MyTravelActivity) getActivity()).hideVirtualKeyBoard();
                    mListener.onFragmentInteraction(MarkedMapFragment.newInstance(), true);
                }
            }
        });
        mCommentEd = (EditText) view.findViewById(R.id.photo_comment_ed);

        // Called last so the type strip views exist before the reply adds icons to them.
        getTypesView();
    }

    /**
     * Fills the city spinner from the country map cached under "countries_map"; with nothing
     * cached the spinner gets no adapter and stays empty.
     */
    private void setSpinnerData() {

        String [] items;
        mCountryMap= CashManager.getInstance().getObject("countries_map", CountryModel.class);
        if (mCountryMap!=null){
            // One item per city in list order, e.g. three cities give items[0..2], so spinner
            // position 2 is mCountryMap.get(2).
            items=new String[mCountryMap.listSize()];
            for (int i=0;i<mCountryMap.listSize();i++){

                items[i] =mCountryMap.getList().get(i).getCityName();
            }

            ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, items);

            mSpinner.setAdapter(mSpinnerAdapter);
        }


    }

    /**
     * this method gets all the travels types
     *
     */
    private void getTypesView() {

        // Builds the user_id and token parameters from the cached user info and asks the server
        // for the list of travel types.
        HashMap<String, String> mParams = new HashMap<>();

        final String user_id = CashManager.getInstance().getUserInfo().getUserId();
        final String token = CashManager.getInstance().getUserInfo().getToken();

        mParams.put("user_id", user_id);
        mParams.put("token", token);

        MyController.getInstance(getActivity()).callApi("https://backend.example/travel/public/index.php/get_type", mParams, TypeResponse.class,
                new OnResponseListener() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            // The reply may arrive after the fragment has left its activity, and
                            // refreshUi needs getActivity for new views, so such replies are
                            // dropped.
                            if (getActivity() != null) {
                                refreshUi(object);
                            }
                        }
                    }
                }, null);


    }

    /**
     * displays content after getting data from the server
     *
     * @param obj object referes to the response
     */
    private void refreshUi(Object obj) {
        // A status reason of "Token verification failed", compared ignoring case, sends the
        // traveller to log in again instead of drawing icons.
        if (!((TypeResponse)obj).getResponseMsg().
                 getStatusReason().equalsIgnoreCase("Token verification failed")) {
        mTypeList = ((TypeResponse) obj).getResponseMsg().getResult();

            if (mTypeList != null && mTypeList.size() > 0) {
                for (int i = 0; i < mTypeList.size(); i++) {
                    // Each type becomes a 75 by 75 icon with 5 px left and right margins, centred
                    // vertically in the strip.
                    final ImageView image=new ImageView(getActivity());
                    LinearLayout.LayoutParams mLayoutParams =
                            new LinearLayout.LayoutParams(75,75);
                        mLayoutParams.setMargins(5,0,5,0);
                        mLayoutParams.gravity= Gravity.CENTER_VERTICAL;
                    image.setLayoutParams(mLayoutParams);
                    // The picture arrives asynchronously; only a reply that carries a bitmap is
                    // applied, and a failed load leaves the icon blank.
                    AppManager.getImageLoader().get(mTypeList.get(i).getImage(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            if (response.getBitmap()!=null){
                                image.setBackground(response.getBitmap());
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

                    // Selecting fades the tapped icon to half alpha, stores its tag as typeId and
                    // restores full alpha on every other icon, so only one looks selected.
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView clickedImage=(ImageView)v;
                            clickedImage.setAlpha(0.5f);
                            typeId=image.getTag().toString();
                            for (int i=0;i<imageMap.size();i++){
                                ImageView img=imageMap.get(""+i);
                                if (img!=clickedImage){
                                    img.setAlpha(1f);
                                }

                            }


                        }
                    });
                    // The tag carries the server type id as a string, which is what gets posted
                    // and what the re-highlight below compares with.
                    image.setTag(""+mTypeList.get(i).getTypeId());
                    imageMap.put(i+"",image);
                    mScrollLinear.addView(image);
                }
            }
            // Scrolling waits 100 ms so the newly added icons have been laid out before jumping to
            // the right end.
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100L);
            // Restores the fade on the icon whose tag matches a type chosen earlier, e.g. typeId
            // "4" fades the icon tagged "4".
            if (typeId!=null){
                for (int i=0;i<imageMap.size();i++){
                    ImageView img=imageMap.get(""+i);
                    if (img.getTag().equals(typeId)){
                        img.setAlpha(0.5f);
                    }


                }

            }

        } else {
            ((BaseActivity) getActivity()).loginAgain();
        }
    }

    /**
     * handles the click  listeners
     *
     */
    @Override
    public void onClick(View v) {
        // Dispatches the buttons that registered this fragment as their listener in initUi.
        switch (v.getId()){
            case R.id.photo_comment_submit_img:
                attempSubmit();
                break;
            case R.id.photo_comment_remove:
                if (mFileList!=null){
                    if (mFileList.size()>0){
                        // Removes the page being viewed and rebuilds the adapter, since the later
                        // pages shift down; e.g. removing page 1 of 3 leaves two pages.
                        mFileList.remove(mViewPager.getCurrentItem());
                        postAdapt = new PostAdapter((MyTravelActivity) getActivity(), mFileList,isFrontCamera);
                        mViewPager.setAdapter(postAdapt);
                        mIndicator.setViewPager(mViewPager);
                    }

                    // With no files left, the capture activity is restarted and this one finished,
                    // but only when online; otherwise an alert asks for a connection.
                    if (mFileList.size()<=0){
                        if (MyController.getInstance((AppCompatActivity) getContext()).isOnline()){
                            Intent intent = new Intent(getContext(),MyTravelActivity.class);
                            getContext().startActivity(intent);
                            getActivity().finish();
                        }else {
                            MyController.showAlertDialog(getContext().getString(R.string.ensure_internet), (AppCompatActivity) getContext());
                        }
                    }
                }

                break;
            // The share buttons act only in photo mode, as they read the current pager page.
            case R.id.instagram_share_img:
                /**Check if comment page will display video or not*/
                if (type==1) {
                    shareWithInstagram();

                }
                break;
            case R.id.facebook_share_img:
                /**Check if comment page will display video or not*/
                if (type==1) {
                    shareWithFaceBook();

                }
                break;
            case R.id.twitter_share_img:
                /**Check if comment page will display video or not*/
                if (type==1) {
                    shareWithTwitter();

                }
                break;
            case R.id.photo_comment_back_img:
                // Back replaces this fragment with MyTravelFragment through the host listener.
                mListener.onFragmentInteraction(MyTravelFragment.newInstance(), true);
                break;
        }
    }
    private String userId,token;
    /**
     * Validates the form, showing a red marker for each missing comment, location or type, and
     * posts only if nothing is missing.
     */
    private void attempSubmit() {

        // Set by any failed check; a missing user id, token or city blocks the post without
        // showing a marker.
        boolean cancel=false;
        userId = CashManager.getInstance().getUserInfo().getUserId();
        token = CashManager.getInstance().getUserInfo().getToken();
        // Spinner items are built in the same order as mCountryMap's list, so the selected
        // position indexes the matching city.
        // With no cached cities the spinner has no adapter and no selection, and cityId stays null.
        cityId=mCountryMap!=null && mSpinner.getSelectedItemPosition()>=0 ? mCountryMap.get(mSpinner.getSelectedItemPosition()).getId() : null;
        String comment = mCommentEd.getText().toString();

        // An empty or null comment counts as missing, e.g. an untouched field shows the comment
        // marker and sends nothing.
        if (TextUtils.isEmpty(comment)){
            commentRedImage.setVisibility(View.VISIBLE);
            cancel=true;
        }else {
            commentRedImage.setVisibility(View.GONE);
        }
        if (Gps==null){
            mapRedImage.setVisibility(View.VISIBLE);
            cancel=true;
        }else {
            mapRedImage.setVisibility(View.GONE);
        }
        if (typeId==null){
            typeRedImage.setVisibility(View.VISIBLE);
            cancel=true;
        }else {
            typeRedImage.setVisibility(View.GONE);
        }
        if (userId==null){
            cancel=true;
        }
        if (token==null){
            cancel=true;
        }
        if (cityId==null){
            cancel=true;
        }
        if (!cancel){
            // The progress bar stays visible until onCompleted or onError hides it.
            mProgressBar.setVisibility(View.VISIBLE);
            // Posts the files of the given type; the progress bar is hidden when the post ends.
            MyController.getInstance(getActivity()).addImage(cityId, typeId, mCommentEd.getText().toString(), Gps, mFileList, type,null)
                    .subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                            // Once the traveller has left the screen there is no activity to go on from.
                            if (getActivity() == null)
                                return;
                            // Name, gps and image are read from the spinner position at the time
                            // the post completes and passed to DestinationsActivity with the city
                            // id.
                            String cityName=mCountryMap.get(mSpinner.getSelectedItemPosition()).getCityName();
                            String cityGps= mCountryMap.get(mSpinner.getSelectedItemPosition()).getGps();
                            String cityImage= mCountryMap.get(mSpinner.getSelectedItemPosition()).getCityImage();
                            Intent intent=new Intent(getActivity(), DestinationsActivity.class);
                            intent.putExtra("city_name",cityName);
                            intent.putExtra("city_id",cityId);
                            intent.putExtra("city_gps",cityGps);
                            intent.putExtra("city_image",cityImage);
                            mProgressBar.setVisibility(View.GONE);
                            startActivity(intent);
                            getActivity().finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The progress bar is hidden and the reason shown, so the traveller can
                            // submit again.
                            if (getActivity() != null) {
                                // A SocketException is reported as the no-internet message; any
                                // other error shows its own localized message.
                                mProgressBar.setVisibility(View.GONE);
                                ((BaseActivity) getActivity()).showMessage(e instanceof SocketException ? getString(R.string.noInternet) : e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onNext(Void aVoid) {

                        }
                    });
        }

    }

    /**
     * share photo to instagram using intent
     *
     */
    private void shareWithInstagram() {

        // Looking up the package throws NameNotFoundException when Instagram is not installed,
        // which the catch turns into a toast.
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo
                    ("com.instagram.android", 0);

            if (pkgInfo.packageName.equals("com.instagram.android")) {
                // Sends the photo on the current pager page as a send intent limited to the
                // Instagram package.
                File filePath=mFileList.get(mViewPager.getCurrentItem());
                Uri myImageUri=Uri.fromFile(filePath);
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_STREAM, myImageUri);
                i.setPackage("com.instagram.android");
                getActivity().startActivity(i);


            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(),
                    "Can't share on Instagram since it is not installed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * share photo to the twitter
     *
     */
    private void shareWithTwitter() {
        // Opens the tweet composer with fixed text and the photo on the current pager page.
        File filePath = mFileList.get(mViewPager.getCurrentItem());
        Uri myImageUri = Uri.fromFile(filePath);
        TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
                .text("just setting up my Fabric.")
                .image(myImageUri);
        builder.show();
    }

    /**
     * share photo to the facebook using the facebook API
     *
     */
    private void shareWithFaceBook() {


        // Decodes the current page's file into a bitmap and wraps it as photo content for
        // Facebook.
        ShareDialog shareDialog = new ShareDialog(this);

        // The check is made against link content; when it passes the share dialog is shown,
        // otherwise the content is shared directly through ShareApi.
        boolean canPresentShareDialogWith=ShareDialog.canShow(ShareLinkContent.class);

        File filePath=mFileList.get(mViewPager.getCurrentItem());
        Bitmap myBitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath());

            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(myBitmap)
                    .setCaption("Welcome To Facebook Photo Sharing on travel app !")
                    .build();

            SharePhotoContent content=new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            if (canPresentShareDialogWith) {
            shareDialog.show(content);
        } else {
            // The direct share reports its outcome to shareCallback.
            ShareApi.share(content,shareCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Results are forwarded to the Facebook callback manager only when one is set.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, responseCode, data);
        }
    }

    /**
     * Logs a cancelled, failed or successful direct Facebook share.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
            String title = "ho";
            String alertMessage = error.getMessage();
            showResult(title, alertMessage);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("HelloFacebook", "Success!");
            if (result.getPostId() != null) {
                result.getPostId();
            }
        }

        private void showResult(String helloFacebookSampleSuccess, String s) {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching fails at once with a
        // RuntimeException naming the context.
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
        // Cleared so that no listener reference is kept after the fragment leaves its activity.
        mListener = null;
    }

    /**
     * Reports whether the GPS provider is enabled, and when it is not, asks the traveller through
     * an alert to turn it on.
     */
    private boolean isGpsEnabled() {
        boolean GPSEnable= false;
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // if GPS is off, ask the user to enable it
        if (!enabled) {
          ((MyTravelActivity) getActivity()).showAlertDialog(getResources().getString(R.string.enable_gps));
            GPSEnable=false;
        }else {
            GPSEnable=true;
        }
        return GPSEnable;
    }


}
