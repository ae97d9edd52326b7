/*
 * Pages through the files of one offline post in a ViewPager. Each page is built in code as a
 * black RelativeLayout holding a centered StretchyImageView decoded from that file's path. Tapping
 * a page opens RatingFragment for the post and that index, tagged "video" or "image" by the ".mp4"
 * test, but only when the post has an image id. instantiateItem adds each page to the pager,
 * destroyItem removes it, and isViewFromObject matches pages by identity.
 */
package com.welravik.travelapp.controllers.adapters;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.customclasses.StretchyImageView;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.fragments.RatingFragment;

public class OfflineImagePreviewAdapter extends PagerAdapter {

    Activity activity;
    private OfflineResponse.ImageDetail imagesList ;
    /**
     * One instance of each is shared by every page. LayoutParams fills the pager, and imageLayout
     * fills it and centers the image.
     */
    RelativeLayout.LayoutParams LayoutParams , imageLayout ;
    private OnFragmentInteractionListener mListener;

    public OfflineImagePreviewAdapter(Activity act, OfflineResponse.ImageDetail imageDetail , OnFragmentInteractionListener listener) {
        imagesList = imageDetail;
        activity = act ;
        mListener = listener;

        LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        imageLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    @Override
    public int getCount() {
        // One page per file path, so page positions index getFilePaths() directly.
        return imagesList.getFilePaths().size();
    }

    @Override
    public Object instantiateItem(View collection, final int position) {

        RelativeLayout mLayout = new RelativeLayout(activity);
        mLayout.setLayoutParams(LayoutParams);
        mLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryBlack));

        // Image View
        StretchyImageView view = new StretchyImageView(activity);
        view.setLayoutParams(imageLayout);
        String path = imagesList.getFilePaths().get(position);
        // The file is decoded at full size every time the pager builds this page.
        view.setImageBitmap(BitmapFactory.decodeFile(path));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no image id, a tap does nothing.
                if (imagesList.getImageId()!=null){
                   if (imagesList.getFilePaths().get(position).contains(".mp4")){
                       mListener.onFragmentInteraction(RatingFragment.newInstance(imagesList,position,"video"),true);
                   }else {
                       mListener.onFragmentInteraction(RatingFragment.newInstance(imagesList,position,"image"),true);
                   }
                }
            }
        });
        mLayout.addView(view);
        ((ViewPager) collection).addView(mLayout, 0);
        // The returned layout is the key object that isViewFromObject compares against and
        // destroyItem removes.
        return mLayout;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public Parcelable saveState() {
        // Returning null stores no adapter state, so pages are rebuilt from imagesList.
        return null;
    }
}
