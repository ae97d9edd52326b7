/*
 * Shows one picture or video with its average rating, the user's own rating, favourite state,
 * description, poster avatar and comment thread, taken either from a server record or from a saved
 * offline record. A factory method stores its inputs both in fields and in the arguments bundle,
 * onCreate reads them back, and initUi then branches on whether an offline record exists. In the
 * online branch getData fetches the record and refreshUi fills the widgets and sets typeId,
 * isRating and mRatingValue, which addRating and addToFavourite then depend on. sendComment
 * reloads through getData after a successful post. The offline branch fills the same widgets
 * read-only from the stored record through refreshOfflineUi, and only the map button stays active.
 */
package com.welravik.travelapp.views.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.cache.plus.ImageLoader;
import com.android.volley.error.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.adapters.OfflineRatingAdapter;
import com.welravik.travelapp.controllers.adapters.RatingAdapter;
import com.welravik.travelapp.controllers.customclasses.StretchyImageView;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.AddCommentResponse;
import com.welravik.travelapp.models.destination.AddFavouriteResponse;
import com.welravik.travelapp.models.destination.AddRatingResponse;
import com.welravik.travelapp.models.destination.ImageCommentResponse;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.welravik.travelapp.views.activities.BlurDrawable;
import com.welravik.travelapp.views.customviews.UserImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RatingFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    /**
     * Status reason that the favourite endpoint returns when the image has just become a
     * favourite; any other reason on a successful reply is shown as unfavourited.
     */
    private static final String FAV = "Image saved as favourite";
    private static final String UNFAV = "Image saved as unfavourite";
    /**
     * Stays null until a loaded record supplies it, and addRating and addToFavourite send nothing
     * while it is null, so both work only after refreshUi or refreshOfflineUi has set it.
     */
    private String typeId = null;
    /**
     * The user's own last known rating, put back on the bar when the server rejects a new rating.
     */
    private float mRatingValue = 0f;

    /// UI
    private View view;
    private RelativeLayout mRatingBack;
    private StretchyImageView mRatingBackground;
    private RecyclerView mRecyclerView;
    private RatingAdapter mAdapter;
    private UserImageView mRatingAvatar;
    private TextView mRatingAvatarTv;
    private SimpleRatingBar mRatingBar;
    private TextView mRatingTv;
    private EditText mRatingSendEd;
    private RelativeLayout mRatingSendLayout;
    private ImageView mRatingShare;
    private ImageView mRatingFav;
    private ImageView mRatingGps;
    private ProgressBar mSendProgress;
    private SwipeRefreshLayout mSwipelayout;
    /**
     * Result list of the last get_image reply, of which only element 0 is read; it starts empty,
     * so the first view creation fetches, and refreshUi replaces it wholesale, possibly with null.
     */
    private List<ImageCommentResponse.Result> mModel = new ArrayList<>();
    private String isFav = null;
    private String mImageId;
    private String mImageUrl = null;
    private static int mCommentsSize = 0;
    /**
     * Text of the form "lat,lng" that doGps splits at the first comma.
     */
    private String gps =null;
    /**
     * Kept as the text "true" or "false"; the bar listener submits a rating only while it is
     * "false", and it becomes "true" after a successful rating or when the server reports the user
     * has already rated.
     */
    private String isRating = "false";
    private String mParam1;
    private OnFragmentInteractionListener mListener;
    private Bitmap imageBitmap = null;
    /**
     * A non-null value selects the read-only offline branch in initUi.
     */
    private OfflineResponse.ImageDetail OfflineImage;
    private int index;
    /**
     * "video", compared ignoring case, selects thumbnail handling and any other value is treated
     * as a picture; initUi calls equalsIgnoreCase on it, so it must not be null.
     */
    private String type;
    /**
     * Shrink factor used by blur before blurring: a 1000x800 bitmap becomes 400x320.
     */
    private static final float BITMAP_SCALE = 0.4f;
    /**
     * Radius passed to ScriptIntrinsicBlur, which accepts values above 0 and up to 25.
     */
    private static final float BLUR_RADIUS = 1.5f;
    BlurDrawable blurdrawable;

    /**
     * Builds a fragment for a server-side item; url may be absolute or relative, see
     * getCorrectUrl.
     */
    public static RatingFragment newInstance(String url, String imageId,String type,String gps) {
        RatingFragment fragment = new RatingFragment();
        fragment.setImageDetails(url, imageId,type,gps);
        return fragment;
    }

    /**
     * Builds a fragment for a stored record; position picks which of the record's file paths is
     * displayed for a picture.
     */
    public static RatingFragment newInstance(OfflineResponse.ImageDetail imagesList, int position, String type) {
        RatingFragment fragment = new RatingFragment();
        fragment.setOfflineImageDetails(imagesList, position,type);
        return fragment;
    }

    private void setOfflineImageDetails(OfflineResponse.ImageDetail imagesList, int position, String type) {
        OfflineImage = imagesList;
        index = position;
        this.type=type;
        // Kept in the arguments too, so that a fragment the system recreates reads them back in onCreate.
        Bundle args = new Bundle();
        // A bundle cannot hold the record object, so it is stored as JSON and parsed back with
        // Gson in onCreate.
        args.putString("offline", new Gson().toJson(imagesList));
        args.putInt("index", position);
        args.putString("type", type);
        setArguments(args);
    }

    private void setImageDetails(String url, String imageId,String type,String gps) {
        mImageUrl = url;
        mImageId = imageId;
        this.gps=gps;
        this.type=type;
        // Kept in the arguments too, so that a fragment the system recreates reads them back in onCreate.
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("image_id", imageId);
        args.putString("type", type);
        args.putString("gps", gps);
        setArguments(args);
    }

    /**
     * Left empty because the system recreates fragments through the no-argument constructor and
     * then relies on the arguments bundle.
     */
    public RatingFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key is read whatever the mode: absent strings come back null and an absent index
        // as 0, and Gson returns null for a null JSON string, so OfflineImage stays null for an
        // online fragment.
        if (getArguments() != null) {
            mImageUrl = getArguments().getString("url");
            mImageId = getArguments().getString("image_id");
            gps = getArguments().getString("gps");
            type = getArguments().getString("type");
            index = getArguments().getInt("index");
            OfflineImage = new Gson().fromJson(getArguments().getString("offline"), OfflineResponse.ImageDetail.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_rating, container, false);

        // initUi does all its lookups on the view field, so the field must be assigned before the
        // call.
        initUi();
        return view;
    }

    private void initUi() {

        ((BaseActivity) getActivity()).showBottomBar(false);
        mRatingTv = (TextView) view.findViewById(R.id.rating_tv);
        mRatingAvatarTv = (TextView) view.findViewById(R.id.rating_avatar_tv);
        mRatingBackground = (StretchyImageView) view.findViewById(R.id.rate_background_img);


        mRatingBack = (RelativeLayout) view.findViewById(R.id.rating_back);
        mRatingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves by popping the activity's back stack rather than finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mRatingBar = (SimpleRatingBar) view.findViewById(R.id.ratingBar);
        mRatingSendEd = (EditText) view.findViewById(R.id.rating_send_ed);
        mRatingSendLayout = (RelativeLayout) view.findViewById(R.id.rating_send_layout);
        mSendProgress = (ProgressBar) view.findViewById(R.id.send_progressBar);
        mRatingShare = (ImageView) view.findViewById(R.id.rating_share);
        mRatingFav = (ImageView) view.findViewById(R.id.rating_fav);
        mRatingGps = (ImageView) view.findViewById(R.id.rating_gps);
        mRatingAvatar = (UserImageView) view.findViewById(R.id.rating_avatar);
        mSwipelayout = (SwipeRefreshLayout) view.findViewById(R.id.rating_swipelayout);
        mSwipelayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rating_recycler);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // An offline record is shown read-only whatever the network; an online one always loads from the server.
        if (OfflineImage == null) {

            // Only changes flagged fromUser, made while the user has not yet rated, reach
            // addRating; the setRating calls in refreshUi, addRating and setBarAnimation do not
            // pass fromUser, so they do not re-enter this path.
            mRatingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    if (fromUser && isRating.equals("false")) {
                        addRating();
                    }
                }
            });
            // The keyboard is hidden before sending so it does not cover the progress bar that
            // sendComment shows.
            mRatingSendLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).hideVirtualKeyBoard();
                    sendComment();
                }
            });
            mRatingShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doSharing();
                }
            });
            mRatingGps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doGps();
                }
            });
            mRatingFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addToFavourite();
                }
            });
            mSwipelayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getData();
                }
            });
            // For a video the thumbnail is built from mImageUrl treated as a local path and
            // darkened by multiplying with mid grey (123,123,123); imageBitmap is never set here,
            // so doSharing does nothing for videos.
            if(type.equalsIgnoreCase("video")){

                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(mImageUrl,
                        MediaStore.Video.Thumbnails.MINI_KIND);
                mRatingBackground.setImageBitmap(thumb);

                mRatingBackground.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);


            }
            else {
                // The picture loads asynchronously, and its bitmap is kept in imageBitmap for
                // doSharing; an empty or failed reply clears imageBitmap so sharing is skipped.
                final String url = getCorrectUrl(mImageUrl);
                AppManager.getImageLoader().get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            imageBitmap = response.getBitmap().getBitmap();
                            mRatingBackground.setImageBitmap(imageBitmap);
                        } else {
                            imageBitmap = null;
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        imageBitmap = null;
                    }
                });
            }

            // mModel is a field that outlives the view, so a view rebuilt after data has already
            // arrived skips this fetch.
            if (mModel.size() == 0) {
                getData();
            }
        } else {

            ((LinearLayout)view.findViewById(R.id.comment_layout)).setVisibility(View.GONE);
            mSwipelayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // There is nothing to reload offline, so a pull only stops the spinner.
                    mSwipelayout.setRefreshing(false);
                }
            });
            if(type.equalsIgnoreCase("video")){
                // A video record's thumbnail is always taken from its first saved path; if none is
                // found the background is left as the layout set it.
                Bitmap thumb = MyController.getSavedThumb(OfflineImage.getFilePaths().get(0));
                if (thumb != null) {
                    mRatingBackground.setImageBitmap(thumb);
                }
            }
            else{
                // load the image from its saved file path
                String path = OfflineImage.getFilePaths().get(index);
                // decodeFile yields null for an unreadable file, which leaves the background
                // empty.
                mRatingBackground.setImageBitmap(BitmapFactory.decodeFile(path));
            }

            mRatingGps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doGps();
                }
            });

            refreshOfflineUi();
        }

    }

    /**
     * Online, the stored gps text is handed to RxMap; offline, a geo URI is built from the
     * record's coordinates and aimed at one maps package. The map opens only if that package
     * resolves the intent, otherwise the tap does nothing.
     */
    private void doGps() {
        if (MyController.isOnline()) {
            if (gps != null && gps != null && gps.length() > 0) {

                // Everything before the first comma is the latitude and everything after it the
                // longitude: "48.1,11.5" gives "48.1" and "11.5".
                int index = gps.indexOf(",");
                String lat = gps.substring(0, index);
                String lng = gps.substring(index + 1, gps.length());
                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                Intent intent = new Intent(getActivity(), RxMap.class);
                intent.putExtra("gps", gps);
                startActivity(intent);
            }
        }
        else{
            if(OfflineImage != null && OfflineImage.getGps() != null) {
                Uri gmmIntentUri = Uri.parse("geo:" + OfflineImage.getGps());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        }
    }

    /**
     * Any url that does not contain "http" anywhere is treated as relative and prefixed with the
     * server's public base path, so "img/a.jpg" becomes that base followed by "img/a.jpg"; a null
     * url throws.
     */
    private String getCorrectUrl(String url) {
        if (!url.contains("http")) {
            url = "http://travel-api.example/travel/public/" + url;
        }
        return url;
    }

    /**
     * Shares only a loaded picture: it is inserted into the device gallery and the content URI
     * that comes back is sent through an ACTION_SEND chooser, because receiving apps need a URI
     * rather than a bitmap.
     */
    private void doSharing() {

        if (imageBitmap != null) {


            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), imageBitmap, "Title", null);
            // insertImage gives null when the gallery refuses the picture, and then there is nothing to share.
            if (path == null)
                return;
            Uri imageUri = Uri.parse(path);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(share, "Share image using"));
        }
    }

    /**
     * Sends a favourite request for mImageId and sets the heart icon from the reply's status
     * reason. A "Token verification failed" reason sends the user to log in again, and a null
     * reply changes nothing.
     */
    private void addToFavourite() {

        HashMap<String, String> mParams = new HashMap<>();
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();

        if (user_id != null
                && token != null
                && typeId != null
                ) {

            mParams.put("user_id", user_id);
            mParams.put("token", token);
            mParams.put("image_id", mImageId);

            MyController.getInstance(getActivity()).callApi("https://travel-api.example/travel/public/index.php/add_image_fav", mParams, AddFavouriteResponse.class, new OnResponseListener() {
                @Override
                public void onResponse(Object object) {
                    if (object != null) {

                        if (!((AddFavouriteResponse) object).getResponseMsg().getStatusReason().equalsIgnoreCase("Token verification failed")) {
                            AddFavouriteResponse response = (AddFavouriteResponse) object;

                            if (response.getResponseMsg().getStatus().equals("success")) {
                                if (response.getResponseMsg().getStatusReason().equals(FAV)) {
                                    mRatingFav.setImageResource(R.mipmap.fav);
                                } else {
                                    mRatingFav.setImageResource(R.mipmap.unfav);
                                }
                            }
                        } else {
                            ((BaseActivity)getActivity()).loginAgain();

                        }
                    }
                }
            }, mSwipelayout);
        }
    }

    /**
     * The rating is sent as text from float concatenation, so 3.5 becomes "3.5" and 4 becomes
     * "4.0". On success the bar animates, is locked as an indicator and shows the server's new
     * average. A reply that does not report success restores mRatingValue, and a null reply leaves
     * the user's value on the bar.
     */
    private void addRating() {

        HashMap<String, String> mParams = new HashMap<>();
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();
        String rating = "" + mRatingBar.getRating();

        if (user_id != null
                && token != null
                && typeId != null
                && rating != null
                ) {

            mParams.put("user_id", user_id);
            mParams.put("token", token);
            mParams.put("image_id", mImageId);
            mParams.put("rating", rating);


            MyController.getInstance(getActivity()).callApi("https://travel-api.example/travel/public/index.php/add_img_rate", mParams, AddRatingResponse.class, new OnResponseListener() {
                @Override
                public void onResponse(Object object) {
                    if (object != null) {

                        AddRatingResponse response = (AddRatingResponse) object;

                        if (response.getResponseMsg().getStatus().equals("success")) {
                            setBarAnimation();
                            isRating = "true";
                            mRatingBar.setIndicator(true);
                            String rating = response.getResponseMsg().getResult().getRating();
                            if (rating != null)
                                mRatingTv.setText(getResources().getString(R.string.rating_txt) + " " + rating);
                        }
                        else
                            mRatingBar.setRating(mRatingValue);

                    }
                }
            }, mSwipelayout);
        }
    }

    /**
     * Drops the bar to 0 and restores the value 500 ms later through the bar's own message queue,
     * so the fill visibly re-grows.
     */
    private void setBarAnimation() {
        final float barValue = mRatingBar.getRating();
        mRatingBar.setRating(0);
        mRatingBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRatingBar.setRating(barValue);
            }
        }, 500);
    }

    /**
     * Sends nothing without a user id, token and image id; the reply goes to refreshUi only when
     * it is non-null.
     */
    private void getData() {

        HashMap<String, String> mParams = new HashMap<>();
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();

        if (user_id != null && token != null && mImageId != null) {
            mParams.put("user_id", user_id);
            mParams.put("token", token);
            mParams.put("image_id", mImageId);

            MyController.getInstance(getActivity()).callApi("https://travel-api.example/travel/public/index.php/get_image", mParams, ImageCommentResponse.class, new OnResponseListener() {
                @Override
                public void onResponse(Object object) {

                    if (object != null) {
                        refreshUi(object);
                    }

                }
            }, mSwipelayout);
        }
    }

    /**
     * Every displayed value comes from the first result element. A myrating of "4" becomes 4.0 on
     * the bar, and text that is not a number throws NumberFormatException.
     */
    private void refreshUi(Object obj) {
        mModel = ((ImageCommentResponse) obj).getResponseMsg().getResult();
        if (mModel != null && mModel.size() > 0) {
            if (mModel.get(0).getMyrating() != null) {
                mRatingValue = Float.parseFloat(mModel.get(0).getMyrating());
                mRatingBar.setRating(mRatingValue);
            }

            if (mModel.get(0).getRating() != null)
                mRatingTv.setText(getResources().getString(R.string.rating_txt) + " " + mModel.get(0).getRating());

            // A rating status of true from the server locks the bar so the user cannot rate the
            // same image twice.
            if (mModel.get(0).getRatingStatus() != null) {
                isRating = mModel.get(0).getRatingStatus().toString();
                if (isRating.equals("true"))
                    mRatingBar.setIndicator(true);
            }
            if (mModel.get(0).getDescription() != null)
                mRatingAvatarTv.setText(mModel.get(0).getDescription());

            if (mModel.get(0).getTypeId() != null)
                typeId = mModel.get(0).getTypeId();


            // The avatar is set only when both the file and the verified flag are present; the
            // user image path is prefixed with the server base path, and the verified badge shows
            // for the text "true".
            if (mModel.get(0).getFile() != null && mModel.get(0).getUserVerified() != null)
                mRatingAvatar.setInfo("http://travel-api.example/travel/public/" + mModel.get(0).getUserImage(), mModel.get(0).getUserVerified().equals("true"));
            // Any non-null favourite status counts as a favourite; its value is not inspected.
            if (mModel.get(0).getFavouriteStatus() == null) {
                isFav = null;
                mRatingFav.setImageResource(R.mipmap.unfav);
            }
            else
            {
                isFav = "true";
                mRatingFav.setImageResource(R.mipmap.fav);
            }


            // The adapter is swapped, and the spinner stopped here, only when the thread has at
            // least one comment.
            if (mModel.get(0).getImageComment().size() > 0) {
                mAdapter = new RatingAdapter(getActivity(), mModel.get(0).getImageComment() , R.layout.rating_recyclerview_row);
                mRecyclerView.setAdapter(mAdapter);
                mSwipelayout.setRefreshing(false);
                // Scrolls to the end of the thread after the adapter is set.
                mRecyclerView.scrollToPosition(mModel.get(0).getImageComment().size());
            }
        }
    }

    /**
     * Mirrors refreshUi from the stored record, but locks the bar as an indicator up front so
     * nothing can be edited offline. The avatar is read from a local file, and comments are shown
     * through OfflineRatingAdapter.
     */
    private void refreshOfflineUi() {

        if (OfflineImage != null) {


            mRatingBar.setIndicator(true);
            if (OfflineImage.getMyrating() != null) {
                // Stored ratings are text, parsed the same way as in refreshUi.
                mRatingValue = Float.parseFloat(OfflineImage.getMyrating());
                mRatingBar.setRating(mRatingValue);
            }

            if (OfflineImage.getRating() != null)
                mRatingTv.setText(getResources().getString(R.string.rating_txt) + " " + OfflineImage.getRating());

            if (OfflineImage.getMyRatingStatus() != null) {
                isRating = OfflineImage.getMyRatingStatus().toString();
                if (isRating.equals("true"))
                    mRatingBar.setIndicator(true);
            }

            if (OfflineImage.getDescription() != null)
                mRatingAvatarTv.setText(OfflineImage.getDescription());

            if (OfflineImage.getTypeId() != null)
                typeId = OfflineImage.getTypeId();

            if (OfflineImage.getUserImagePath() != null)
                mRatingAvatar.setInfo(new File(OfflineImage.getUserImagePath().toString()), OfflineImage.getUserVerified().equals("true"));

            if (OfflineImage.getFavouriteStatus() == null) {
                isFav = null;
                mRatingFav.setImageResource(R.mipmap.unfav);
            }
            else
            {
                isFav = "true";
                mRatingFav.setImageResource(R.mipmap.fav);
            }

            if (OfflineImage.getImageComment().size() > 0) {
                OfflineRatingAdapter mAdapter = new OfflineRatingAdapter(getActivity(), OfflineImage.getImageComment() , R.layout.rating_recyclerview_row);
                mRecyclerView.setAdapter(mAdapter);
                mSwipelayout.setRefreshing(false);
                mRecyclerView.scrollToPosition(OfflineImage.getImageComment().size());
            }
        }
    }

    /**
     * Posts the typed comment only when the text is non-empty and the user and image are known.
     * The send button is hidden behind a progress bar while the call runs, so it cannot be pressed
     * twice, and it is restored on any reply. Success clears the box and reloads through getData,
     * so the new comment appears in the thread.
     */
    private void sendComment() {
        HashMap<String, String> mParams = new HashMap<>();
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();
        String commentTxt = mRatingSendEd.getText().toString();

        if (user_id != null
                && token != null
                && mImageId != null
                && !TextUtils.isEmpty(commentTxt)) {
            mParams.put("user_id", user_id);
            mParams.put("token", token);
            mParams.put("image_id", mImageId);
            mParams.put("comment", commentTxt);

            mSendProgress.setVisibility(View.VISIBLE);
            mRatingSendLayout.setVisibility(View.GONE);

            // null is passed here instead of the swipe layout, so a send does not go through the
            // pull-to-refresh spinner.
            MyController.getInstance(getActivity()).callApi("https://travel-api.example/travel/public/index.php/add_image_comment", mParams, AddCommentResponse.class, new OnResponseListener() {

                @Override
                public void onResponse(Object object) {
                    mSendProgress.setVisibility(View.GONE);
                    mRatingSendLayout.setVisibility(View.VISIBLE);
                    if (object != null) {
                        AddCommentResponse response = (AddCommentResponse) object;
                        if (response.getResponseMsg().getStatus().equals("success")) {
                            mRatingSendEd.setText("");
                            getData();
                        }
                    }
                }
            }, null);
        }
    }


    /**
     * The host activity must implement OnFragmentInteractionListener, otherwise attaching throws;
     * the reference is held only between attach and detach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    /**
     * Builds a share chooser around an email-style ACTION_SEND intent. Installed apps that accept
     * image ACTION_SEND and whose package names contain one of a fixed set of fragments are added
     * as LabeledIntents, each bound to its exact component and sending the same resource URI with
     * per-app text. A second query on a custom action adds a match for one more package.
     */
    public void shareButtonPressed(View v) {
        Uri path=Uri.parse("android.resource://com.weeworld.facebooktestingimageandtext.app/2130837954");
        getResources();
        Intent emailIntent =new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "blah");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "blah");
        emailIntent.setType("image/jpeg");

        Intent openInChooser = Intent.createChooser(emailIntent, "blah");

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // A matching mail package is pinned onto the base intent instead of getting its own
            // chooser entry.
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);

            } else if(packageName.contains("com.instagram.android")||packageName.contains("com.twitter.android")||packageName.contains("com.whatsapp")||packageName.contains("mms")||packageName.contains("android.gm")) {

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.setType("image/jpeg");

                if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "blah");
                } else if(packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "blah");
                }else if(packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "blah");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "blah");
                }
                // Keeps the app's own label and icon so the extra chooser entry looks like a
                // normal target.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        Intent customIntent = new Intent("facebooktestingimageandtext.intent.action.SEND");
        customIntent.setType("image/jpeg");
        customIntent.setAction("facebooktestingimageandtext.intent.action.SEND");
        resInfo = pm.queryIntentActivities(customIntent, 0);
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each matching app as a LabeledIntent with its label and icon
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            if(packageName.contains("com.weeworld.slapsticker.app")) {

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.setType("image/jpeg");
                if(packageName.contains("com.weeworld.slapsticker.app")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "caption #testhashtag");
                }
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
        // EXTRA_INITIAL_INTENTS adds these entries to the chooser next to the targets resolved for
        // the base intent.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);

    }
    /**
     * Blurs a downscaled copy rather than the full image: for a 1000x800 bitmap it blurs a 400x320
     * copy with a radius of 1.5 through RenderScript's intrinsic blur. The result is the smaller
     * size, and the input bitmap is left untouched.
     */
    public static Bitmap blur(Context ctx, Bitmap image) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // The output starts as a copy of the scaled input so both allocations share the same size
        // and pixel format that Element.U8_4 expects.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(ctx);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The blurred pixels stay in the allocation until they are copied back into the bitmap
        // here.
        tmpOut.copyTo(outputBitmap);

        return outputBitmap;
    }

}
