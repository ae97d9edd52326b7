/*
 * A user avatar that combines a CircularImageLoader with a verified badge. Each setInfo overload
 * sends the image source (URL, file or drawable id) to the loader and sets whether the badge is
 * shown. The drawable overload always hides the badge.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welravik.travelapp.R;

import java.io.File;

public class UserImageView extends RelativeLayout {

   private CircularImageLoader img_mainImg;
   private ImageView img_verified;

    public UserImageView(Context context) {
        super(context);
        init(context);
    }

    public UserImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The two-argument inflate with this view as root attaches the layout's children to it.
        inflater.inflate(R.layout.user_image,this);
        img_mainImg = (CircularImageLoader)findViewById(R.id.userImage_img_mainImage);
        img_verified = (ImageView) findViewById(R.id.userImage_img_verified);
    }

    public void setInfo(String URL,boolean isVerified) {
        img_mainImg.setURL(URL);
        // The badge is hidden with GONE, so it takes up no space when the user is not verified.
        if (isVerified) {
            img_verified.setVisibility(VISIBLE);
        }
        else
            img_verified.setVisibility(GONE);
    }

    public void setInfo(File file,boolean isVerified){
        // Goes through the loader's File overload, which hides the spinner before loading starts.
        img_mainImg.setResourceID(file);
        if (isVerified) {
            img_verified.setVisibility(VISIBLE);
        }else
            img_verified.setVisibility(GONE);

    }

    public void setInfo(int drawable) {
        // The badge is hidden before the load, because a bundled drawable carries no verification
        // state.
        img_verified.setVisibility(GONE);
        img_mainImg.setResourceID(drawable);
    }



}
