/*
 * Stores objects in one private SharedPreferences file as Gson JSON strings, through a lazily
 * built singleton. saveObject serialises and commits, and getObject reads the string back and
 * parses it. getUserInfo and removeUser do the same read and remove, fixed to the logged-in user's
 * key. Every call reaches the preferences through AppManager's Context, so it works only after the
 * application has been created.
 */
package com.welravik.travelapp.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.login_registeration.LoginResponse;
import com.welravik.travelapp.views.activities.LoginActivity;

/**
 * Keeps objects as Gson JSON in the app's SharedPreferences, so they survive a restart. The
 * logged-in user is the LoginResponse.Result stored under LoginActivity.SHARED_TEXT. Writes are
 * committed at once; callers use it from worker threads and the main thread alike.
 */
public class CashManager {

    private static final String PREFERENCES_NAME = "travel_cash";
    private static CashManager instance;
    private final Gson gson = new Gson();

    private CashManager() {
    }

    /**
     * Synchronized so that two threads asking for the first time cannot each build an instance.
     */
    public static synchronized CashManager getInstance() {
        if (instance == null)
            instance = new CashManager();
        return instance;
    }

    private SharedPreferences getPreferences() {
        // Looked up on every call rather than cached; Android returns the same SharedPreferences
        // object for a given name, so all calls share one in-memory copy.
        return AppManager.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nobody is logged in.
     */
    public LoginResponse.Result getUserInfo() {
        return getObject(LoginActivity.SHARED_TEXT, LoginResponse.Result.class);
    }

    /**
     * A null value removes what the key held.
     */
    public void saveObject(Object value, String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, gson.toJson(value));
        // commit writes synchronously, so the value is on disk when the method returns and a
        // getObject right after sees it.
        editor.commit();
    }

    /**
     * Returns null when the key holds nothing or what it holds does not parse into the class.
     */
    public <T> T getObject(String key, Class<T> cls) {
        String json = getData(key);
        if (json == null)
            return null;
        try {
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            Logger.e(e);
            return null;
        }
    }

    public String getData(String key) {
        return getPreferences().getString(key, null);
    }

    public void removeUser() {
        getPreferences().edit().remove(LoginActivity.SHARED_TEXT).commit();
    }
}
