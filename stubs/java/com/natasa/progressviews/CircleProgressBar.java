/*
 * A stand-in for the natasa progressviews library's circular progress bar, for this project's
 * build and tests. The app only names the type.
 */
package com.natasa.progressviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing, unlike the library's view, which paints a circular progress bar.
 */
public class CircleProgressBar extends View {

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
