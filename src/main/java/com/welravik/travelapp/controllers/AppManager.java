/*
 * Holds process-wide state that is set once in onCreate: the Application itself, used as a
 * Context, and one ImageLoader over a single Volley request queue. The static getters return null
 * until onCreate has run, and the directory helpers throw until then. So they serve only code that
 * runs after the application is created.
 */
package com.welravik.travelapp.controllers;

import android.app.Application;
import android.content.Context;

import com.android.volley.cache.plus.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;

/**
 * The Application class named in the manifest. It keeps itself and the shared image loader in
 * statics when the process starts, so helpers without a Context of their own can reach them.
 */
public class AppManager extends Application {

    private static AppManager instance;
    private static ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the loader is built, so getContext and the directory helpers work from this
        // point on.
        instance = this;
        imageLoader = new ImageLoader(Volley.newRequestQueue(this));
    }

    public static Context getContext() {
        return instance;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Where the city covers of the offline city list are saved.
     */
    public static File getAllCitiesDir() {
        return new File(instance.getFilesDir(), "all_cities");
    }

    /**
     * Where the media of the one city kept offline are saved; wiped when another city replaces it.
     */
    public static File getCityImagesDir() {
        return new File(instance.getFilesDir(), "city_images");
    }
}
