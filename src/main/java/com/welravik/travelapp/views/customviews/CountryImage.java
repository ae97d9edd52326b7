/*
 * A flag tile for one country, with an optional delete icon. setCountryInfo sets the flag, stores
 * the ISO code and shows the delete icon only when deletion is allowed. Tapping delete removes
 * that code from the logged-in user's visited countries, and if the user reports success, removes
 * this tile from the LinearLayout given to setParent. setParent must therefore be called before a
 * deletable tile can be tapped.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.modelsControllers.UserController;

public class CountryImage extends LinearLayout implements View.OnClickListener {

    private ImageView img_country;
    private ImageView img_delete;
    private String isoCode;
    private LinearLayout parent;

    public CountryImage(Context context) {
        super(context);
        init(context);
    }

    public CountryImage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountryImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.country_image,this,true);
        img_country = (ImageView)findViewById(R.id.countryImage_img_flag);
        img_delete = (ImageView) findViewById(R.id.countryImage_img_delete);
    }

    public void setCountryInfo(int resID, String IsoCode,boolean canDelete){
        isoCode = IsoCode;
        // The click listener is attached only when deletion is allowed; otherwise the icon is just
        // hidden.
        if (canDelete) {
            img_delete.setVisibility(VISIBLE);
            img_delete.setOnClickListener(this);
        }
        else
            img_delete.setVisibility(GONE);

        img_country.setImageResource(resID);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == img_delete.getId()){
            // The tile is detached only when removeVisitedCoutnry returns true, so the list on
            // screen and the user's data stay in step.
            boolean result = UserController.getLoggedInUser().removeVisitedCoutnry(isoCode);
            if (result)
                parent.removeView(this);
        }
    }

    public void setParent(LinearLayout parent){
        this.parent = parent;
    }
}
