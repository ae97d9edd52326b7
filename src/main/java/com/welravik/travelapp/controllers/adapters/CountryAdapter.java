/*
 * Shows a grid of photo and video cells built from CityPhotosResponse.ImageList entries. Images
 * load through the app's Volley image loader, and videos use a saved thumbnail or one generated on
 * demand. With a GridLayoutManager, a scroll listener calls OnLoadMoreListener once when the end
 * is near, and setLoaded must be called before it can fire again. extraViewsVisible decides
 * whether the rating, image-count dots, video icon and avatar are filled in. Cell and avatar
 * clicks hand fragments to the OnFragmentInteractionListener.
 */
package com.welravik.travelapp.controllers.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.cache.plus.ImageLoader;
import com.android.volley.error.VolleyError;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.welravik.travelapp.views.customviews.UserImageView;
import com.welravik.travelapp.views.fragments.ImagePreviewFragment;
import com.welravik.travelapp.views.fragments.Profile;

import java.util.List;

import rx.Subscriber;

public class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnFragmentInteractionListener mListener;
    private Context mContext;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private List<CityPhotosResponse.ImageList> mlist;
    /**
     * Load-more fires once the last visible position is within this many rows of the end.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Set when a load-more is requested and cleared only by setLoaded; it blocks repeat requests
     * while scrolling continues.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Whether the rating, count dots, video icon and avatar are filled in on bind; true from
     * construction.
     */
    private boolean extraViewsVisible;

    public CountryAdapter(Context ctx, List<CityPhotosResponse.ImageList> list, RecyclerView recyclerView, OnFragmentInteractionListener listener) {
        mContext = ctx;
        mListener = listener;
        mlist = list;
        extraViewsVisible = true;
        // The scroll listener is attached only for a GridLayoutManager; with any other manager,
        // onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {

            final GridLayoutManager LayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = LayoutManager.getItemCount();
                    lastVisibleItem = LayoutManager.findLastVisibleItemPosition();
                    // Example: with 30 items and last visible position 25, 30 <= 25 + 5 holds, so
                    // one request is made. loading is set even when no listener is registered.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Every row uses the same layout and holder, whatever the view type.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.acountry_recycler_row, parent, false);

        RecyclerView.ViewHolder vh = new PhototViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final PhototViewHolder photoHolder = (PhototViewHolder) holder;
        final CityPhotosResponse.ImageList imageList = mlist.get(position);
        // images[0] is the cell's main file, used as the tag, the thumbnail key and the load
        // address.
        final String[] images = MyController.getImagesFromFile(imageList.getFile());

        // A single ".mp4" entry is treated as a video. A saved thumbnail is reused if present;
        // otherwise one is generated and saved for later binds. The cell is tagged with its
        // file, so a load that ends after the cell was bound to another photo leaves it alone.
        photoHolder.backgroundImg.setTag(images[0]);
        if (images.length == 1 && images[0].contains(".mp4")) {
            final Bitmap savedBitmap = MyController.getSavedThumb(images[0]);
            if (savedBitmap != null) {
                photoHolder.backgroundImg.setBackground(new BitmapDrawable(savedBitmap));
                photoHolder.mProgressBar.setVisibility(View.GONE);
            } else {
                MyController.getVideoThumb(images[0])
                        .subscribe(new Subscriber<Bitmap>() {

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                if (bitmap != null) {
                                    // The thumbnail is saved before the tag check, so a result
                                    // that arrives for a recycled cell still serves later binds of
                                    // that video.
                                    MyController.SaveThumb(images[0], bitmap);
                                    if (!images[0].equals(photoHolder.backgroundImg.getTag()))
                                        return;
                                    photoHolder.backgroundImg.setBackground(new BitmapDrawable(bitmap));
                                    photoHolder.mProgressBar.setVisibility(View.GONE);
                                }

                            }
                        });
            }
        } else {
            AppManager.getImageLoader().get(images[0], new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    if (!images[0].equals(photoHolder.backgroundImg.getTag()))
                        return;
                    // A null bitmap shows the default image and leaves the progress bar visible.
                    if (response.getBitmap() != null) {
                        photoHolder.backgroundImg.setBackground(response.getBitmap());
                        photoHolder.mProgressBar.setVisibility(View.GONE);
                    } else {
                        photoHolder.backgroundImg.setBackground(mContext.getResources().getDrawable(R.mipmap.default_img));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error the spinner is hidden and the background is left as it is.
                    if (!images[0].equals(photoHolder.backgroundImg.getTag()))
                        return;
                    photoHolder.mProgressBar.setVisibility(View.GONE);

                }
            });
        }
        if (extraViewsVisible) {
            // A missing rating is shown as 0.
            photoHolder.rate.setText(imageList.getRating() == null ? "0" : imageList.getRating());

            if (images.length == 1 && images[0].contains(".mp4")) {
                photoHolder.count.setVisibility(View.GONE);
                photoHolder.typeImg.setVisibility(View.VISIBLE);
                photoHolder.typeImg.setBackground(mContext.getResources().getDrawable(R.mipmap.video_img));
            } else if (images.length > 0) {
                // One dot per file, so three files give three dots.
                addImages(photoHolder.count, images.length);
                photoHolder.typeImg.setVisibility(View.GONE);
            } else {
                photoHolder.typeImg.setVisibility(View.GONE);
            }
            // The avatar loads from a fixed base address plus the user image name. It is marked
            // verified only when the field is the string "true".
            if (imageList.getUserImage() != null)
                photoHolder.avatarImg.setInfo("http://images.example/travel/public/" + imageList.getUserImage(), (imageList.getUserVerified().equals("true")));
        }
        photoHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands this entry's preview fragment to the listener, which does the navigation.
                mListener.onFragmentInteraction(ImagePreviewFragment.newInstance(imageList), false);
            }
        });
        photoHolder.avatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile opens only when the context is a BaseActivity, even though the
                // listener does the navigation.
                if (mContext instanceof BaseActivity)
                    mListener.onFragmentInteraction(Profile.newInstance(imageList.getUserId()), false);
            }
        });

    }

    private void addImages(LinearLayout lay, int size) {
        // Cleared first because a recycled cell may still hold dots from its previous entry.
        lay.removeAllViews();
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            // Ids run from 0 to size-1 within this layout.
            imageView.setId(i);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);
            imageView.setImageResource(R.drawable.imagedot);
            lay.addView(imageView);
        }
    }

    /**
     * Must be called after a load-more finishes; until then, scrolling requests no more.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setExtraViewVisibility(boolean value) {
        this.extraViewsVisible = value;
    }

    /**
     * Called from the scroll listener when the end of the grid is near.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public static class PhototViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup mView;
        public UserImageView avatarImg;
        public TextView rate;
        public ImageView backgroundImg, typeImg;
        public LinearLayout count;
        public ProgressBar mProgressBar;

        public PhototViewHolder(View v) {
            super(v);
            avatarImg = (UserImageView) v.findViewById(R.id.acountry_avatar_img);
            rate = (TextView) v.findViewById(R.id.acountry_rate_tv);
            backgroundImg = (ImageView) v.findViewById(R.id.acountry_img);
            typeImg = (ImageView) v.findViewById(R.id.cell_images_type);
            count = (LinearLayout) v.findViewById(R.id.count);
            mProgressBar = (ProgressBar) v.findViewById(R.id.country_row_progressBar);
            // Tints the spinner drawable by multiplying it with a fixed color.
            mProgressBar.getIndeterminateDrawable().setColorFilter(0xFF303344, PorterDuff.Mode.MULTIPLY);
            // mView is the root that the bind step makes clickable to open the preview.
            mView = (RelativeLayout) v.findViewById(R.id.acountry_layout);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.country_row_progress);
        }
    }
}
