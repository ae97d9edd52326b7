/*
 * A RelativeLayout that pairs a progress spinner with a CircularImageView, loading images through
 * Glide and showing them as circles. Each loader decodes into a bitmap, center-crops it, and
 * overrides the target's setResource so the bitmap is wrapped in a RoundedBitmapDrawable with
 * setCircular(true) rather than set as-is. Only the URL loader handles failure; it falls back to a
 * circular default profile icon. The int loader hides the spinner once the image arrives, while
 * the File loader hides it before loading starts.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.welravik.travelapp.R;

import java.io.File;

public class CircularImageLoader extends RelativeLayout {

    private ProgressBar progressBar;
    private CircularImageView circularImageView;

    public CircularImageLoader(Context context) {
        super(context);
        init(context);
    }

    public CircularImageLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularImageLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view with attachToRoot = true so the image and spinner found below
        // become direct children.
        inflater.inflate(R.layout.circular_image_loader, this, true);

        circularImageView = (CircularImageView) findViewById(R.id.circularImageLoader_img);
        progressBar = (ProgressBar) findViewById(R.id.circularImageLoader_progress);
    }

    public void setURL(String URL) {
        // The spinner stays visible until setResource or onLoadFailed hides it.
        progressBar.setVisibility(VISIBLE);
        Glide.with(getContext())
                .load(URL)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(circularImageView) {

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // On failure the spinner is hidden and the bundled default profile image
                        // is shown instead, so the view is never left blank.
                        progressBar.setVisibility(GONE);

                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.profile_default);
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                        // setCircular(true) sets the corner radius to half the bitmap's shorter
                        // side, which turns the center-cropped square into a circle.
                        circularBitmapDrawable.setCircular(true);
                        circularImageView.setImageDrawable(circularBitmapDrawable);
                    }

                    @Override
                    protected void setResource(Bitmap resource) {
                        // Hides the spinner only after a successful decode.
                        progressBar.setVisibility(GONE);
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        circularImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    public void setResourceID(int ImageResourceID) {
        // The spinner is shown here, and only setResource hides it; this anonymous target does not
        // override onLoadFailed.
        progressBar.setVisibility(VISIBLE);
        Glide.with(getContext()).

                load(ImageResourceID)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(circularImageView) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        progressBar.setVisibility(GONE);
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        circularImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    public void setResourceID(File file) {
        // The spinner is hidden at once, so a local file loads with no progress indication.
        progressBar.setVisibility(GONE);
        Glide.with(getContext())
                .load(file)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(circularImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        circularImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

}
