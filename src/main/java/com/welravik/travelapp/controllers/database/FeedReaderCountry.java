/*
 * Holds the table and column names shared by the schema in DatabaseHelper and the queries in
 * DataBaseHandler. Since onCreate runs only for a new database, changing a name here also needs a
 * DATABASE_VERSION bump so that the tables are rebuilt.
 */
package com.welravik.travelapp.controllers.database;

import android.provider.BaseColumns;

public final class FeedReaderCountry {
    public FeedReaderCountry() {}

    public static abstract class FeedEntry implements BaseColumns {
        public static final String ALL_COUNTRIES_TABLE_NAME = "all_countries";
        public static final String ALL_COUNTRIES_ID = "countries_id";
        public static final String ALL_COUNTRIES_DATA = "countries_data";
        public static final String COUNTRY_TABLE_NAME = "country";
        public static final String IMAGES_ID = "images_id";
        public static final String COUNTRY_ID = "country_id";
        public static final String IMAGE_DATA = "image_data";
    }
}
