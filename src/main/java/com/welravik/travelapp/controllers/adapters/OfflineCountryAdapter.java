/*
 * Fills a RecyclerView grid of offline posts, one ImageDetail per cell, and sends taps to a
 * preview fragment through the listener. onCreateViewHolder inflates a row, and PhototViewHolder
 * looks up its views once. onBindViewHolder passes each non-null item to setValues, which sets the
 * cell image, the type badge, the rating text, the avatar and the click target. A post counts as a
 * video only when it has exactly one file path and that path contains ".mp4". That one test picks
 * the thumbnail source, the badge icon and which preview fragment opens. Video thumbnails go
 * through MyController, so a rebound cell can reuse one saved earlier.
 */
package com.welravik.travelapp.controllers.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.customviews.UserImageView;
import com.welravik.travelapp.views.fragments.ImagePreviewFragment;
import com.welravik.travelapp.views.fragments.VideoPreviewFragment;

import java.io.File;
import java.util.List;

public class OfflineCountryAdapter extends RecyclerView.Adapter<OfflineCountryAdapter.PhototViewHolder>  {
    private boolean value;
    /**
     * Items in display order. Adapter positions index this list directly.
     */
    private List<OfflineResponse.ImageDetail> mlist;
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    public OfflineCountryAdapter(Context ctx, List<OfflineResponse.ImageDetail> list , OnFragmentInteractionListener listener ) {
        mContext = ctx;
        mListener = listener;
        mlist = list;
    }

    @Override
    public PhototViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.acountry_recycler_row, parent, false);
        return new PhototViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PhototViewHolder holder, int position) {
        final OfflineResponse.ImageDetail detail = mlist.get(position);
        // A null item skips all binding, so a recycled cell keeps the image, rating and click
        // target of the post it showed before.
        if (detail != null) {
            setValues(holder, detail,position);
        }
    }
    /**
     * Every branch reads the first file path, so getFilePaths() must hold at least one entry. An
     * empty list throws here.
     */
    private void setValues(final PhototViewHolder holder, final OfflineResponse.ImageDetail detail, final int position){
        if (detail.getFilePaths().size()==1 && detail.getFilePaths().get(0).contains(".mp4")) {
            // A non-null bitmap from MyController.getSavedThumb is shown directly. Otherwise a thumbnail
            // is built from the video's real path and passed to SaveThumb under the same path
            // string. Both set the background, as the other paths do, so a recycled cell keeps no
            // image of an earlier post over it.
            Bitmap bitmap = MyController.getSavedThumb(detail.getFilePaths().get(0));
            if (bitmap != null) {
                holder.backgroundImg.setBackground(new BitmapDrawable(bitmap));
            } else {
                Uri uri =Uri.parse(detail.getFilePaths().get(0));
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(MyController.getRealPathFromURI(mContext, uri, "VIDEO"), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                holder.backgroundImg.setBackground(new BitmapDrawable(thumbnail));
                MyController.SaveThumb(detail.getFilePaths().get(0), thumbnail);
            }

            holder.typeImg.setVisibility(View.VISIBLE);
            holder.typeImg.setBackground(mContext.getResources().getDrawable(R.mipmap.video_img));
        } else {
            // Any post that is not a single video shows its first path decoded from disk as a
            // full-size still image. For a post with several files, only the first one is drawn.
            holder.backgroundImg.setBackground(new BitmapDrawable(BitmapFactory.decodeFile(detail.getFilePaths().get(0))));
        }
        if (detail.getFilePaths().size()>1){
            holder.typeImg.setVisibility(View.VISIBLE);
        }else {
            holder.typeImg.setVisibility(View.GONE);
        }

        // The rating is shown as the stored string. A missing rating reads "0".
        holder.rate.setText(detail.getRating() == null ? "0" : detail.getRating());

        // This check runs last, so it sets the final badge state. A single video shows the video
        // icon. Several files show the badge with the drawable it already holds. A single image
        // hides the badge.
        if (detail.getFilePaths().size()==1 && detail.getFilePaths().get(0).contains(".mp4")) {
            holder.typeImg.setVisibility(View.VISIBLE);
            holder.typeImg.setBackground(mContext.getResources().getDrawable(R.mipmap.video_img));
        } else if (detail.getFilePaths().size()>1){
            holder.typeImg.setVisibility(View.VISIBLE);
        }else {
            holder.typeImg.setVisibility(View.GONE);
        }

        // The avatar is only updated when a user image exists. Otherwise the recycled avatar
        // stays. When it is set, getUserVerified must not be null, and only the exact string
        // "true" marks the user verified.
        if(detail.getUserImage() != null) {
            holder.avatarImg.setInfo(new File(detail.getUserImagePath().toString()), detail.getUserVerified().equals("true"));
        }

        // The listener captures this bind's detail. Each rebind replaces it, so a tap opens the
        // post the cell currently shows.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (detail.getFilePaths().size()==1 && detail.getFilePaths().get(0).contains(".mp4")){
                    mListener.onFragmentInteraction(VideoPreviewFragment.newInstance(detail),false);
                }else {
                    mListener.onFragmentInteraction(ImagePreviewFragment.newInstance(detail),false);
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return mlist.size();
    }

    /**
     * Looks up the row's views once per holder. The progress bar is hidden at creation, and this
     * adapter never shows it. The layout's acountry_layout view must be a RelativeLayout because
     * of the cast.
     */
    public static class PhototViewHolder extends RecyclerView.ViewHolder {
        public UserImageView avatarImg;
        public TextView rate;
        public ImageView backgroundImg;
        public ImageView typeImg ;
        public ProgressBar mProgressBar;
        public ViewGroup mView;
        public PhototViewHolder(View v) {
            super(v);
            avatarImg = (UserImageView) v.findViewById(R.id.acountry_avatar_img);
            rate= (TextView) v.findViewById(R.id.acountry_rate_tv);
            backgroundImg = (ImageView) v.findViewById(R.id.acountry_img);
            backgroundImg.setScaleType(ImageView.ScaleType.FIT_XY);
            typeImg =(ImageView) v.findViewById(R.id.cell_images_type);
            mProgressBar = (ProgressBar) v.findViewById(R.id.country_row_progressBar);
            mProgressBar.setVisibility(View.GONE);
            mView = (RelativeLayout) v.findViewById(R.id.acountry_layout);

        }
    }
}
