package com.welravik.travelapp.controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.models.destination.ImageCommentResponse;
import com.welravik.travelapp.views.customviews.UserImageView;

import java.util.List;

/**
 * Take data model and populate each row from its data
 */

public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.ViewHolder> {


    List<ImageCommentResponse.ImageComment> mModel;
    private int rowId;
    private Context mContext;

    /**
     * res is the row layout resource; it must contain the rating_avatar_tv, rating_avatar and
     * divider_img views.
     */
    public RatingAdapter(Context ctx, List<ImageCommentResponse.ImageComment> model, int res) {

        rowId = res;
        mContext = ctx;
        mModel = model;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Apply layout to adapter from rowcell xml file
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(rowId, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The last row hides its divider so the list ends without a trailing line.
        if (position == mModel.size() - 1)
            holder.divider_img.setVisibility(View.GONE);
        else
            holder.divider_img.setVisibility(View.VISIBLE);

        ImageCommentResponse.ImageComment model = mModel.get(position);
        if (model != null) {
            // When decode yields nothing, the raw comment text is shown.
            String newtxt = decode(model.getComment());
            if (newtxt.equalsIgnoreCase("")) {
                holder.rate.setText(model.getComment());
            } else {
                holder.rate.setText(newtxt);
            }
            // Only the exact string "true" marks the user as verified; rows without a user image
            // show the default picture, not the one of the row the holder showed before.
            if (model.getUserImage() != null)
                holder.avatarImage.setInfo(model.getUserImage(),model.getUserVerified().equals("true"));
            else
                holder.avatarImage.setInfo(R.mipmap.profile_default);

        }
    }


    @Override
    public int getItemCount() {
        return mModel.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        // Your holder should contain and initialize a member variable
        // for any View that will be set as you render a row

        public TextView rate;
        public UserImageView avatarImage;
        public ImageView divider_img;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View v) {

            super(v);
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            rate = (TextView) v.findViewById(R.id.rating_avatar_tv);
            avatarImage = (UserImageView) v.findViewById(R.id.rating_avatar);
            divider_img = (ImageView) v.findViewById(R.id.divider_img);

        }

    }

    public String decode(String string) {

        String text = "";
        try {
            // Each \\uXXXX escape becomes its character and the text around it is kept; text
            // with no escape, or with a piece not starting with four hex digits, gives an empty
            // result and the raw text is shown.
            String arr[] = string.split("\\\\u");
            for (int k = 1; k < arr.length; k++) {
                int i = Integer.parseInt(arr[k].substring(0, 4), 16);
                text = text + (char) i + arr[k].substring(4);
            }
            if (arr.length > 1)
                text = arr[0] + text;
        } catch (Exception e) {
            e.printStackTrace();
            text = "";
        }
        return text;
    }


}
