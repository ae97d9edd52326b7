/*
 * Changes measuring only. The width always comes from the width spec, and the height follows the
 * drawable's aspect ratio, clamped to the height spec unless that spec is unspecified.
 */
package com.welravik.travelapp.controllers.customclasses;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills its width and takes the height that keeps the image's aspect ratio,
 * at most the height it is given.
 * Without an image it measures as a plain ImageView.
 */
public class StretchyImageView extends ImageView {

    public StretchyImageView(Context context) {
        super(context);
    }

    public StretchyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // Drawables without a size, such as a ColorDrawable reporting -1, would divide by zero or
        // give a meaningless height, so they fall back as well.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer arithmetic truncates; for example, width 1080 with an 800x600 image gives
        // 1080*600/800 = 810.
        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }
}
