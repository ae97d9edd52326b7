/*
 * A selectable list item that shows a country's image and title. setModel binds a
 * CountryController, fills the image and title from it, and registers this view as the click
 * handler for both the image and the whole item. A click reports the item and its controller to
 * the optional listener and then selects the item. setSelected switches between an underline with
 * a green title when selected and a hidden underline with a white title when not.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.interfaces.onHorizontalItemClickListener;
import com.welravik.travelapp.controllers.modelsControllers.CountryController;

public class HorizontalItemView extends RelativeLayout implements View.OnClickListener {

    private CircularImageView imageView ;
    private TextView txt_title;
    private View bottomBar;
    private CountryController baseModel;
    private onHorizontalItemClickListener itemClickListener;

    public HorizontalItemView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, this two-argument inflate attaches the layout to this view.
        inflater.inflate(R.layout.horizontal_item,this);
        imageView = (CircularImageView)findViewById(R.id.horizontalItem_Image);
        txt_title = (TextView)findViewById(R.id.horizontalItem_TextView_title);
        bottomBar = findViewById(R.id.horizontalItem_bottombar);

    }


    public void setModel(CountryController countryController) {

        baseModel = countryController;
        // When the controller has no main image URL, the ic_all drawable is shown instead.
        if (countryController.getMainImageURL()!= null)
            imageView.setImageURL(baseModel.getMainImageURL());
        else
            imageView.setImageResource(R.drawable.ic_all);

        txt_title.setText(countryController.getTitle());
        // Both the image and the item itself route taps to onClick, so either one selects the
        // item.
        imageView.setOnClickListener(this);
        setOnClickListener(this);

    }


    public CountryController getController() {
        return baseModel;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before setSelected(true), so if the listener deselects every item,
        // including this one, this item still ends up selected.
        if (itemClickListener!= null)
            itemClickListener.onItemClickListener(this,baseModel);
        setSelected(true);
    }

    public void setOnItemCLickListener (onHorizontalItemClickListener itemCLickListener) {
        this.itemClickListener = itemCLickListener;
    }

    /**
     * Calls super first so the View's own selected state matches what is drawn.
     */
    @Override
    public void setSelected(boolean value) {
        super.setSelected(value);
        if (value){
            bottomBar.setVisibility(VISIBLE);
            // On API 23 and later the theme-aware Context.getColor is used; older versions read
            // the color through Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                txt_title.setTextColor(getContext().getColor(R.color.colorGreen));
            else
                txt_title.setTextColor(getContext().getResources().getColor(R.color.colorGreen));
        }
        else {
            // INVISIBLE rather than GONE keeps the underline's space, so the item's height stays
            // the same whether or not it is selected.
            bottomBar.setVisibility(INVISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                txt_title.setTextColor(getContext().getColor( R.color.white));
            else
                txt_title.setTextColor(getContext().getResources().getColor(R.color.white));
        }

    }
}
