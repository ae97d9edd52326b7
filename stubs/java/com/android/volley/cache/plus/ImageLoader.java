/*
 * A stand-in for VolleyPlus's ImageLoader, for this project's build and tests: hands the loading
 * on to the served plain Volley's ImageLoader, with a memory cache, and gives each bitmap as a
 * BitmapDrawable.
 */
package com.android.volley.cache.plus;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.error.VolleyError;

public class ImageLoader {

    public interface ImageListener {
        void onResponse(ImageContainer response, boolean isImmediate);

        void onErrorResponse(VolleyError error);
    }

    public static class ImageContainer {
        private final BitmapDrawable bitmap;

        ImageContainer(Bitmap bitmap) {
            this.bitmap = bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
        }

        /** The loaded image, or null while it is still loading. */
        public BitmapDrawable getBitmap() {
            return bitmap;
        }
    }

    private final com.android.volley.toolbox.ImageLoader loader;

    public ImageLoader(RequestQueue queue) {
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        loader = new com.android.volley.toolbox.ImageLoader(queue, new com.android.volley.toolbox.ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /** Must be called on the main thread; the listener first hears a null bitmap unless cached. */
    public void get(String url, ImageListener listener) {
        get(url, listener, 0, 0);
    }

    public void get(String url, final ImageListener listener, int maxWidth, int maxHeight) {
        loader.get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                listener.onResponse(new ImageContainer(response.getBitmap()), isImmediate);
            }

            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                listener.onErrorResponse(new VolleyError(error));
            }
        }, maxWidth, maxHeight);
    }
}
