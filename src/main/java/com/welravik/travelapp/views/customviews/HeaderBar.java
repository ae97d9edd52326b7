/*
 * A screen header with a left slot, a centered title, a right area and a bottom divider. The left
 * slot shows either a UserImageView or a text label, and each setter makes one of them visible and
 * hides the other. The right area always calls onBackPressed on a BaseActivity host. The
 * visibility setters switch a single part between VISIBLE and GONE, so hidden parts free their
 * space.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.views.activities.BaseActivity;

public class HeaderBar extends RelativeLayout {

    private UserImageView img_leftImage;
    private TextView txt_leftView;
    private TextView txt_title;
    private LinearLayout lLayout_rightView;
    private View bottomLine;


    public HeaderBar(Context context) {
        super(context);
        init(context);
    }

    public HeaderBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot = true puts the header's children directly into this RelativeLayout before
        // they are looked up.
        inflater.inflate(R.layout.header_bar, this, true);
        img_leftImage = (UserImageView) findViewById(R.id.headerbar_img_leftView);
        txt_leftView = (TextView) findViewById(R.id.headerbar_txt_leftView);
        txt_title = (TextView) findViewById(R.id.headerbar_text_title);
        lLayout_rightView = (LinearLayout) findViewById(R.id.headerbar_LLayout_rightView);
        // The right area acts as a back button; if the host is not a BaseActivity, taps on it do
        // nothing.
        lLayout_rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() instanceof BaseActivity)
                    ((BaseActivity) getContext()).onBackPressed();
            }
        });
        bottomLine = findViewById(R.id.headerbar_bottomLine);
    }


    /**
     * Resolves the string resource through the context and then sets it as text.
     */
    public void setTitle(@StringRes int StringID) {
        txt_title.setText(getContext().getString(StringID));
    }

    public void setTitle(CharSequence title) {
        txt_title.setText(title);
        // Requests a redraw of the title after the text changes.
        txt_title.invalidate();
    }


    /**
     * Shows the image and clears the text's click listener. The image's own listener, if one was
     * set by setLeftImageResource, is left in place.
     */
    public void setLeftImageURL(String url, boolean isVerified) {
        img_leftImage.setVisibility(VISIBLE);
        img_leftImage.setInfo(url, isVerified);
        txt_leftView.setVisibility(GONE);
        txt_leftView.setOnClickListener(null);

    }

    /**
     * The same as the two-argument form, but the verified badge is always hidden.
     */
    public void setLeftImageURL(String url) {
        img_leftImage.setVisibility(VISIBLE);
        img_leftImage.setInfo(url, false);
        txt_leftView.setVisibility(GONE);
        txt_leftView.setOnClickListener(null);

    }

    /**
     * This is the only setter that attaches a listener to the image; the URL variants do not
     * replace or clear it.
     */
    public void setLeftImageResource(int ImageResource, OnClickListener onClickListener) {
        img_leftImage.setVisibility(VISIBLE);
        img_leftImage.setInfo(ImageResource);
        img_leftImage.setOnClickListener(onClickListener);
        txt_leftView.setVisibility(GONE);
        txt_leftView.setOnClickListener(null);
    }

    /**
     * Affects only the image; the left text view keeps its current visibility.
     */
    public void setLeftViewVisibility(boolean visibility) {
        if (visibility)
            img_leftImage.setVisibility(VISIBLE);
        else
            img_leftImage.setVisibility(GONE);
    }

    /**
     * Hides the image but leaves any click listener it already had.
     */
    public void setLeftViewText(String text, OnClickListener onClickListener) {
        txt_leftView.setVisibility(VISIBLE);
        txt_leftView.setText(text);
        txt_leftView.setOnClickListener(onClickListener);
        img_leftImage.setVisibility(GONE);

    }

    /**
     * Only the left text view is toggled; the left image is unaffected.
     */
    public void setLeftHeaderVisibility(boolean visibility) {
        if (visibility) {
            txt_leftView.setVisibility(VISIBLE);
            txt_leftView.setVisibility(VISIBLE);
        } else {
            txt_leftView.setVisibility(GONE);
            txt_leftView.setVisibility(GONE);
        }
    }

    public void setRightViewVisibility(boolean visibility) {
        if (visibility)
            lLayout_rightView.setVisibility(VISIBLE);
        else
            lLayout_rightView.setVisibility(GONE);
    }

    /**
     * Hiding with GONE removes the divider's height from the layout.
     */
    public void setBottomLineVisibility(boolean visibility) {
        if (visibility)
            bottomLine.setVisibility(VISIBLE);
        else
            bottomLine.setVisibility(GONE);

    }

}
