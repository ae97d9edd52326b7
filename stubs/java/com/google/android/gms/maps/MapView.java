/*
 * A stand-in for Google Maps' MapView, for this project's build and tests: no tiles, no network.
 * It draws a plain background and the GoogleMap's markers with a simple linear projection around
 * the camera, shows a marker's info window when the marker is touched, and answers any other touch
 * with the point under it for the map click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8);

    private final GoogleMap map = new GoogleMap(this);
    private Marker infoMarker;
    private View infoWindow;
    private float downX, downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * These lifecycle calls do nothing here; the real MapView needs them forwarded to run its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** Hands the map to the callback once the main thread is free, as the real map does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Pixels per degree at the camera's zoom: 256 dp span the world's 360 degrees at zoom 0. */
    private float scale() {
        return 256f * getResources().getDisplayMetrics().density * (float) Math.pow(2, map.cameraZoom) / 360f;
    }

    private float screenX(LatLng point) {
        return getWidth() / 2f + (float) ((point.longitude - map.cameraTarget.longitude) * scale());
    }

    private float screenY(LatLng point) {
        return getHeight() / 2f - (float) ((point.latitude - map.cameraTarget.latitude) * scale());
    }

    private LatLng toLatLng(float x, float y) {
        return new LatLng(map.cameraTarget.latitude - (y - getHeight() / 2f) / scale(),
                map.cameraTarget.longitude + (x - getWidth() / 2f) / scale());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Marker marker : map.markers) {
            if (marker.isVisible()) {
                Bitmap icon = marker.getIcon().getBitmap(getResources());
                canvas.drawBitmap(icon, screenX(marker.getPosition()) - icon.getWidth() / 2f,
                        screenY(marker.getPosition()) - icon.getHeight(), null);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null) {
            // The window sits centred above its marker's icon.
            Bitmap icon = infoMarker.getIcon().getBitmap(getResources());
            infoWindow.setTranslationX(screenX(infoMarker.getPosition()) - infoWindow.getWidth() / 2f - infoWindow.getLeft());
            infoWindow.setTranslationY(screenY(infoMarker.getPosition()) - icon.getHeight() - infoWindow.getHeight() - infoWindow.getTop());
        }
    }

    /**
     * Drags and pinches never move the camera here, unlike the real map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                onTap(event.getX(), event.getY());
            }
        }
        return true;
    }

    private void onTap(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            Bitmap icon = marker.getIcon().getBitmap(getResources());
            float mx = screenX(marker.getPosition());
            float my = screenY(marker.getPosition());
            if (x >= mx - icon.getWidth() / 2f && x <= mx + icon.getWidth() / 2f && y >= my - icon.getHeight() && y <= my) {
                // A marker tap here only opens its window; by default the real map also moves the
                // camera to the marker.
                showInfoWindow(marker);
                return;
            }
        }
        hideInfoWindow();
        if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(toLatLng(x, y));
        }
    }

    /** Asks the adapter for the marker's window afresh and shows it; Marker.showInfoWindow calls it. */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        if (map.infoWindowAdapter == null) {
            return;
        }
        View window = map.infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = map.infoWindowAdapter.getInfoContents(marker);
        }
        // When both return null nothing shows here; the real map then shows its default window
        // with the marker's title and snippet.
        if (window == null) {
            return;
        }
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.infoWindowClickListener != null) {
                    map.infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoMarker = marker;
        infoWindow = window;
        // The window is added as a live child view; the real map draws it as a still image, so its
        // inner views take no touches there.
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = null;
        infoMarker = null;
    }
}
