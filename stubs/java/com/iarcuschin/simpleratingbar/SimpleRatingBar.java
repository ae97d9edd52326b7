/*
 * A stand-in for the SimpleRatingBar library's rating bar, for this project's build and tests.
 * Five stars drawn as plain shapes; a touch sets the rating (whole stars) and the listener hears it.
 */
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleRatingBar extends View {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private static final int NUM_STARS = 5;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private boolean indicator;
    private OnRatingBarChangeListener listener;

    /**
     * Reads none of the library's srb_ layout attributes, so the count of five stars, their size
     * and both colours are fixed here.
     */
    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.rgb(0xFB, 0xC0, 0x2D));
        emptyPaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public float getRating() {
        return rating;
    }

    /** Sets the rating shown; only a touch is reported to the listener. */
    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(NUM_STARS, rating));
        invalidate();
    }

    /** An indicator only shows the rating and ignores touches. */
    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int starSize = (int) (40 * getResources().getDisplayMetrics().density);
        int width = resolveSize(starSize * NUM_STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(starSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indicator || !isEnabled()) {
            return false;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return false;
        }
        float x = event.getX() - getPaddingLeft();
        // The rating is always a whole number of stars, rounded up, whereas the library rounds to
        // its settable step size.
        setRating((float) Math.ceil(x * NUM_STARS / width));
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onRatingChanged(this, rating, true);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / NUM_STARS;
        float size = Math.min(slot, getHeight() - getPaddingTop() - getPaddingBottom());
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float outer = size * 0.45f;
        for (int i = 0; i < NUM_STARS; i++) {
            float cx = getPaddingLeft() + slot * i + slot / 2f;
            buildStar(cx, cy, outer);
            canvas.drawPath(star, emptyPaint);
            float fill = Math.max(0, Math.min(1, rating - i));
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(cx - outer, cy - outer, cx - outer + 2 * outer * fill, cy + outer);
                canvas.drawPath(star, fillPaint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float cx, float cy, float outer) {
        star.reset();
        float inner = outer * 0.4f;
        for (int p = 0; p < 10; p++) {
            double angle = Math.PI / 5 * p - Math.PI / 2;
            float r = p % 2 == 0 ? outer : inner;
            float px = cx + (float) (r * Math.cos(angle));
            float py = cy + (float) (r * Math.sin(angle));
            if (p == 0) {
                star.moveTo(px, py);
            } else {
                star.lineTo(px, py);
            }
        }
        star.close();
    }
}
