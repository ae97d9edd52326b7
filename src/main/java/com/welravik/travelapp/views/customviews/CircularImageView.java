/*
 * Hands the URL to Glide, which decodes it as a bitmap center-cropped to the view's size, then
 * wraps that bitmap in a RoundedBitmapDrawable set to circular before showing it. The three
 * constructors only pass through to ImageView, so the view can be built from code or from layout
 * XML.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * An ImageView whose loaded image is drawn as a circle. setImageURL takes http, content: and
 * android.resource: URLs alike.
 */
public class CircularImageView extends ImageView {

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call starts a new Glide request aimed at this view, tied to the view's context.
     */
    public void setImageURL(String URL) {
        Glide.with(getContext())
                .load(URL)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(this) {
                    // Replaces the target's default, which would show the square bitmap as it is,
                    // so the circle is applied each time a bitmap arrives.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        // Circular sets the corner radius to half the shorter side; the earlier
                        // centerCrop keeps the bitmap filling the view.
                        circularBitmapDrawable.setCircular(true);
                        setImageDrawable(circularBitmapDrawable);
                    }
                });
    }
}
