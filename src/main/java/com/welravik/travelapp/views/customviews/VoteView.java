/*
 * Compound vote control that inflates its own layout into itself and then drives an up button, a
 * down button, a counter text and a progress bar. All three constructors call init, so the child
 * lookups are done before any public method runs. Every public method assumes the inflated layout
 * contains the looked-up ids. The listener setters wrap the caller's listeners on the clickable
 * containers, and showLoading swaps the counter for the spinner and back.
 */
package com.welravik.travelapp.views.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welravik.travelapp.R;

public class VoteView extends LinearLayout{
    /**
     * These container layouts, not the icons inside them, receive the click and focus listeners
     * and the enabled state.
     */
    private RelativeLayout btn_voteUp;
    private RelativeLayout btn_voteDown;

    private ImageView voteUp;
    private ImageView voteDown;
    private TextView txt_counter;

    private ProgressBar progressBar;

    public VoteView(Context context) {
        super(context);
        init(context);
    }

    public VoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views as children of this
        // LinearLayout, which lets the findViewById calls below find them.
        inflater.inflate(R.layout.vote_view, this);

        btn_voteUp = (RelativeLayout) findViewById(R.id.voteView_btn_voteUp_layout);
        btn_voteDown = (RelativeLayout) findViewById(R.id.voteView_btn_voteDown_layout);

        voteUp = (ImageView) findViewById(R.id.voteView_btn_voteUp);
        voteDown = (ImageView) findViewById(R.id.voteView_btn_voteDown);

        txt_counter = (TextView) findViewById(R.id.voteView_txt_counter);

        progressBar = (ProgressBar) findViewById(R.id.voteView_progressBar);
    }

    public void setOnVoteUpClickListener(final View.OnClickListener onClickListener){
        btn_voteUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forwarded view is the RelativeLayout container that was clicked, not the
                // ImageView icon inside it.
                onClickListener.onClick(v);
            }
        });
    }

    public void setOnVoteUpFocusChangeListener(final View.OnFocusChangeListener onFocusListener){
        btn_voteUp.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onFocusListener.onFocusChange(v, hasFocus);
            }
        });
    }

    public void setOnVoteDownClickListener(final View.OnClickListener onClickListener){
        btn_voteDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(v);
            }
        });
    }

    public void setOnVoteDownFocusChangeListener(final View.OnFocusChangeListener onFocusListener){
        btn_voteDown.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onFocusListener.onFocusChange(v, hasFocus);
            }
        });
    }

    public void setCounter(String count){

            // A null count shows "0", so setText is called in both cases and the counter never
            // keeps the previous value.
            if(count != null) {
                txt_counter.setText(count);
            }else{
                txt_counter.setText("0");
            }

    }

    /**
     * Only the container's enabled state changes; the icon view inside it is not touched.
     */
    public void enableVoteUp(boolean enable){
        btn_voteUp.setEnabled(enable);
    }

    public void enableVoteDown(boolean enable){
        btn_voteDown.setEnabled(enable);
    }

    /**
     * Both views are toggled together, so only one of counter and spinner is visible. With show
     * true the counter is GONE and takes no space.
     */
    public void showLoading(boolean show){
        if(show){
            txt_counter.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        }else{
            progressBar.setVisibility(GONE);
            txt_counter.setVisibility(VISIBLE);
        }
    }


    /**
     * Both arguments are drawable resource ids, applied to the up and down icons in that order.
     */
    public void setImage(int voteup,int votedown){
         voteUp.setImageResource(voteup);
        voteDown.setImageResource(votedown);
    }

    /**
     * The colour is read through the view's resources from colorGreen. setWhiteTextClr below sets
     * white directly, with no resource lookup.
     */
    public void setTextClr(){
        txt_counter.setTextColor(  getResources().getColor(R.color.colorGreen));
    }
    public void setWhiteTextClr(){
        txt_counter.setTextColor(   Color.WHITE);
    }

}
