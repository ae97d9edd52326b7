/*
 * A RelativeLayout that loads an image into a plain ImageView through Glide and shows a progress
 * spinner while loading. Both loaders show the spinner, decode the image as a bitmap and hide the
 * spinner in the target's setResource callback. Neither asks Glide to crop, so the image is scaled
 * according to the ImageView's own scale type. Unlike the circular variant, the bitmap is shown
 * unmasked.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.welravik.travelapp.R;

public class ImageLoader extends RelativeLayout {

    private ProgressBar progressBar;
    private ImageView imageView;

    public ImageLoader(Context context) {
        super(context);
        init(context);
    }

    public ImageLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageLoader(Context context,AttributeSet attrs,int defStyle) {
        super(context, attrs,defStyle);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot = true places the image and spinner directly in this layout before the
        // lookups below.
        inflater.inflate(R.layout.image_loader,this,true);

        imageView = (ImageView)findViewById(R.id.imageLoader_img);
        progressBar = (ProgressBar)findViewById(R.id.imageLoader_progress);
    }

    public void setURL(String URL) {
        // The spinner is hidden only in setResource, since no failure callback is overridden.
        progressBar.setVisibility(VISIBLE);
        Glide.with(getContext())
                .load(URL)
                .asBitmap()
                .into(new BitmapImageViewTarget(imageView){
                    @Override
                    protected void setResource(Bitmap resource) {
                        progressBar.setVisibility(GONE);
                        // Wraps the bitmap in a BitmapDrawable using the app's resources, so its
                        // display density follows the device.
                        BitmapDrawable bitmapDrawable =
                                new BitmapDrawable(getContext().getResources(),resource);
                        imageView.setImageDrawable(bitmapDrawable);
                    }
                });
    }

    /**
     * Loads the drawable resource into the image view and hides the progress bar once it is set.
     */
    public void setResourceID(int ImageResourceID){
        progressBar.setVisibility(VISIBLE);
        Glide.with(getContext())
                .load(ImageResourceID)
                .asBitmap()
                .into(new BitmapImageViewTarget(imageView){
                    @Override
                    protected void setResource(Bitmap resource) {
                        progressBar.setVisibility(GONE);
                        // Delegates to the base target, which sets the bitmap on the ImageView in
                        // the standard way.
                        super.setResource(resource);
                    }
                });


    }


}
