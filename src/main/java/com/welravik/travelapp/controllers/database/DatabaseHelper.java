/*
 * Supplies the SQLiteOpenHelper that DataBaseHandler creates on each open. The two tables are
 * built the first time the database file is created, and any version change in either direction
 * drops and rebuilds both, so all cached rows are lost.
 */
package com.welravik.travelapp.controllers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens welravik.db and holds its schema: one row per country keyed by id, and image-detail rows
 * with no key.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "welravik.db";
    private static final String TEXT_TYPE = " TEXT";
    private static final String BLOB_TYPE = " BLOB";
    private static final String COMMA_SEP = ",";

    /**
     * INTEGER PRIMARY KEY makes the country id the rowid, so inserting an id that already exists
     * fails.
     */
    private static final String SQL_CREATE_ALL_COUNTRIES_ENTRIES =
            "CREATE TABLE " + FeedReaderCountry.FeedEntry.ALL_COUNTRIES_TABLE_NAME + " (" +
                    FeedReaderCountry.FeedEntry.ALL_COUNTRIES_ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    FeedReaderCountry.FeedEntry.ALL_COUNTRIES_DATA+ BLOB_TYPE +
                    " )";
    private static final String SQL_DELETE_ALL_COUNTRIES =
            "DROP TABLE IF EXISTS " + FeedReaderCountry.FeedEntry.ALL_COUNTRIES_TABLE_NAME;
    /**
     * There is no key or unique constraint, so duplicate image rows are allowed.
     */
    private static final String SQL_CREATE_COUNTRY_ENTRIES =
            "CREATE TABLE " + FeedReaderCountry.FeedEntry.COUNTRY_TABLE_NAME + " (" +
                    FeedReaderCountry.FeedEntry.IMAGES_ID + TEXT_TYPE + COMMA_SEP +
                    FeedReaderCountry.FeedEntry.COUNTRY_ID + TEXT_TYPE + COMMA_SEP +
                    FeedReaderCountry.FeedEntry.IMAGE_DATA + BLOB_TYPE +
                    " )";

    private static final String SQL_DELETE_COUNTRY =
            "DROP TABLE IF EXISTS " + FeedReaderCountry.FeedEntry.COUNTRY_TABLE_NAME;
    private SQLiteDatabase dataBase;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // dataBase is set only here and in onUpgrade, which a later launch skips; deleteALLCountries
        // and deleteCountry open the database themselves.
        dataBase = db;
        db.execSQL(SQL_CREATE_ALL_COUNTRIES_ENTRIES);
        db.execSQL(SQL_CREATE_COUNTRY_ENTRIES);
    }

    /**
     * Cached data is discarded rather than migrated, which is acceptable only because it can be
     * downloaded again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dataBase = db;
        db.execSQL(SQL_DELETE_ALL_COUNTRIES);
        db.execSQL(SQL_DELETE_COUNTRY);
        onCreate(db);
    }

    /**
     * Without this override, SQLiteOpenHelper throws when the stored version is higher than
     * DATABASE_VERSION.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }


    /**
     * Drops the whole table rather than clearing rows. onCreate runs only for a new file or a
     * version change, so later use of this table fails until then.
     */
    public void deleteALLCountries()
    {
        getWritableDatabase().execSQL(SQL_DELETE_ALL_COUNTRIES);
    }

    public void deleteCountry()
    {
        getWritableDatabase().execSQL(SQL_DELETE_COUNTRY);
    }
}
