/*
 * Feeds every touch on the view to a GestureDetector. Its onFling picks the gesture's dominant
 * axis, and it calls the matching hook only when both distance and speed are over 100. The hooks
 * do nothing here, so a subclass overrides only the directions it needs. onTouch returns what the
 * detector returns, and that decides whether the view keeps receiving the gesture.
 */
package com.welravik.travelapp.controllers.customclasses;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on the view into onSwipeRight, onSwipeLeft, onSwipeTop or onSwipeBottom, after the
 * larger of the horizontal and vertical distance. Subclasses override the directions they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Distance is in pixels between the down and up events, and velocity is in pixels per second;
     * neither scales with screen density.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Takes the gesture, so the fling that follows reaches this listener.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector did not see the down event, and then no
                // direction can be worked out.
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // The larger displacement decides the axis: a move of 150 right and 40 down counts
                // as horizontal and, at enough speed, calls onSwipeRight. A tie goes to the
                // vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        return true;
                    }
                } else if (Math.abs(diffY) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
