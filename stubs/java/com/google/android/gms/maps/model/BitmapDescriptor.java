/*
 * A stand-in for Google Maps' BitmapDescriptor, for this project's build and tests: a marker icon,
 * either a drawable resource or a plain pin of one hue.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BitmapDescriptor {

    private final int resourceId;
    private final float hue;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The icon, made once: the resource's bitmap, or a filled circle of the hue. */
    public Bitmap getBitmap(Resources resources) {
        if (bitmap == null && resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
        }
        if (bitmap == null) {
            int size = (int) (24 * resources.getDisplayMetrics().density);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
            new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        return bitmap;
    }
}
