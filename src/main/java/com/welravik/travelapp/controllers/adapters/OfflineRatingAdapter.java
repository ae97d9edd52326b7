/*
 * Lists the comments of an offline post, one row per ImageComment, inflating whichever row layout
 * id the caller passes. Each bind sets the comment text and the avatar, and hides the divider
 * under the last row only. The layout given by rowId must contain the three view ids the
 * ViewHolder looks up.
 */
package com.welravik.travelapp.controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.customviews.UserImageView;

import java.io.File;
import java.util.List;

public class OfflineRatingAdapter extends RecyclerView.Adapter<OfflineRatingAdapter.ViewHolder> {
    List<OfflineResponse.ImageComment> mModel ;
    private Context mContext;

    /**
     * Layout resource inflated for every row. It is chosen by the caller, not by view type.
     */
    private int rowId ;

    public OfflineRatingAdapter(Context ctx, List<OfflineResponse.ImageComment> model, int id) {
        rowId = id;
        mContext = ctx;
        mModel = model;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowId, parent, false);
        return (new ViewHolder(view));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // For example, with 3 comments, rows 0 and 1 show the divider and row 2 hides it. Both
        // branches set visibility because holders are recycled.
        if ( position == mModel.size()-1){
            holder.divider_img.setVisibility(View.GONE);
        }else {
            holder.divider_img.setVisibility(View.VISIBLE);
        }
        // A null entry still gets the divider rule but keeps the text and avatar of the holder's
        // previous row.
        final OfflineResponse.ImageComment detail = mModel.get(position);

        if (detail != null) {
            // A null comment or user image clears what the holder showed for its previous row.
            if (detail.getComment() != null) {
                    holder.rate.setText(detail.getComment());
            }else {
                    holder.rate.setText("");
            }

            if(detail.getUserImage() != null){
                // Only the exact string "true" marks the user verified. getUserVerified must not
                // be null whenever a user image exists.
                holder.avatarImage.setInfo(new File(detail.getUserImagePath()),detail.getUserVerified().equals("true"));
            }else {
                holder.avatarImage.setInfo(R.mipmap.profile_default);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView rate;
        public UserImageView avatarImage;
        public ImageView divider_img;


        public ViewHolder(View v) {
            super(v);
            rate = (TextView) v.findViewById(R.id.rating_avatar_tv);
            avatarImage = (UserImageView) v.findViewById(R.id.rating_avatar);
            divider_img = (ImageView) v.findViewById(R.id.divider_img);

        }
    }
}
