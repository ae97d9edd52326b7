/*
 * Caches a city list and per-image details in SQLite for offline use, storing each record as Gson
 * JSON bytes in a blob column and downloading every referenced image or video into app storage
 * first, so the stored JSON carries local file paths. All queries and inserts go through the
 * single db field, which a caller must open with getWritableDB or getReadableDB beforehand. Most
 * operations close db when they finish, so each one needs a fresh open. The Observable wrappers
 * run the blocking database and network work on a new thread and deliver results or completion on
 * the Android main thread.
 */
package com.welravik.travelapp.controllers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.AllCitiesResponse;
import com.welravik.travelapp.models.destination.OfflineResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DataBaseHandler {
    private static DataBaseHandler mHandler;
    private Context mContext;
    /**
     * Null until getWritableDB or getReadableDB runs; it is left closed by every read and insert
     * method except deleteImagesTable and deleteAllCities.
     */
    private SQLiteDatabase db;
    /**
     * Reassigned by saveImageToStorage on each call, from the type code passed in.
     */
    private File mediaStorageDir;
    /**
     * Type codes for saveImageToStorage: 1 stores into the all-cities directory, 2 into the
     * city-images directory.
     */
    private static final int COUNTRIES_IMAGE = 1;
    private static final int COUNTRY_IMAGES = 2;
    private DataBaseHandler(Context ctx)
    {
        this.mContext = ctx;
    }

    public static DataBaseHandler getInstance(Context ctx) {

        return mHandler != null ? mHandler : new DataBaseHandler(ctx);
    }

    /**
     * Closing first means a handler holds one connection at a time; on first use the helper's
     * onCreate builds the tables.
     */
    public void getWritableDB() {
        closeDb();
        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
        db = databaseHelper.getWritableDatabase();
    }

    public void getReadableDB() {
        closeDb();
        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
        db = databaseHelper.getReadableDatabase();
    }

    public void closeDb() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Needs a writable db already open. The download runs before the insert so the local path is
     * serialized into the JSON. On a repeated id the primary key rejects the insert, and insert
     * returns -1 instead of throwing, so the later duplicate is dropped. db is closed when the
     * loop ends.
     */
    public void addAllCountries(List<AllCitiesResponse.Result> all_countries) {
        for (int i = 0; i < all_countries.size(); i++) {
            AllCitiesResponse.Result country = all_countries.get(i);
            country.setCityImagePath(getImageAndSave(country.getCityImage(),COUNTRIES_IMAGE));
            ContentValues values = new ContentValues();
            values.put(FeedReaderCountry.FeedEntry.ALL_COUNTRIES_ID, country.getId());
            // Encoded with the platform default charset, which matches the new String(blob)
            // decoding in AllCountries.
            values.put(FeedReaderCountry.FeedEntry.ALL_COUNTRIES_DATA, new Gson().toJson(country).getBytes());
            db.insert(FeedReaderCountry.FeedEntry.ALL_COUNTRIES_TABLE_NAME, null, values);
        }
        db.close();
    }

    /**
     * Emits no items, only completion. The table is cleared first, so the new list replaces the
     * old rows rather than adding to them. db must be open for writing before subscribing.
     */
    public Observable<Void> SaveAllCountries(final List<AllCitiesResponse.Result> all_countries) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {


                db.delete(FeedReaderCountry.FeedEntry.ALL_COUNTRIES_TABLE_NAME, null, null);
                addAllCountries(all_countries);
                sub.onCompleted();
            }

        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The blob is read from column index 1 because the projection lists the id first. Needs an
     * open db and closes it afterwards.
     */
    public List<AllCitiesResponse.Result> AllCountries() {
        List<AllCitiesResponse.Result> all_countries = new ArrayList<>();
        String[] projection = {
                FeedReaderCountry.FeedEntry.ALL_COUNTRIES_ID,
                FeedReaderCountry.FeedEntry.ALL_COUNTRIES_DATA
        };
        Cursor cursor = db.query(
                FeedReaderCountry.FeedEntry.ALL_COUNTRIES_TABLE_NAME,                     // The table to query
                projection,                               // The columns to return
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        while (cursor.moveToNext()) {
            byte[] blob = cursor.getBlob(1);
            String str = new String(blob);
            Gson gson = new Gson();
            AllCitiesResponse.Result country = gson.fromJson(str, AllCitiesResponse.Result.class);
            all_countries.add(country);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        db.close();
        // An empty table gives null rather than an empty list, so callers must check for null.
        return cursor.getCount() != 0 ? all_countries : null;
    }

    /**
     * The emitted list may be null when nothing has been cached yet.
     */
    public Observable<List<AllCitiesResponse.Result>> getAllCountries() {
        return Observable.create(new Observable.OnSubscribe<List<AllCitiesResponse.Result>>() {
            @Override
            public void call(Subscriber<? super List<AllCitiesResponse.Result>> sub) {
                List<AllCitiesResponse.Result> results = AllCountries();
                sub.onNext(results);
                sub.onCompleted();
            }

        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Replaces all stored image details: clear, download, then insert. saveImages leaves db
     * closed, so reopen it before the next call.
     */
    public Observable<Void> SaveCountryDetails(final OfflineResponse offlineResponse) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                deleteImagesTable();
                saveImages(offlineResponse);
                sub.onCompleted();
            }

        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike the read and insert methods, neither delete method closes db.
     */
    public void deleteImagesTable() {
        db.delete(FeedReaderCountry.FeedEntry.COUNTRY_TABLE_NAME, null, null);
    }

    public void deleteAllCities() {
        db.delete(FeedReaderCountry.FeedEntry.ALL_COUNTRIES_TABLE_NAME, null, null);
    }
    /**
     * Emits null when the image table is empty; db must already be open.
     */
    public Observable<List<OfflineResponse.ImageDetail>> GetCountryDetails() {
        return Observable.create(new Observable.OnSubscribe<List<OfflineResponse.ImageDetail>>() {
            @Override
            public void call(Subscriber<? super List<OfflineResponse.ImageDetail>> subscriber) {
                List<OfflineResponse.ImageDetail> allImages = getImageDetails();
                subscriber.onNext(allImages);
                subscriber.onCompleted();
            }

        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only the first ImageDetail of each image-list entry is kept. A null first detail is skipped,
     * and an empty details list throws IndexOutOfBoundsException.
     */
    private void saveImages(OfflineResponse offlineResponse) {

        List<OfflineResponse.ImageDetail> filledList = new ArrayList<>();
        for (int i = 0; i < offlineResponse.getResponseMsg().getResult().getImageList().size(); i++) {
            OfflineResponse.ImageDetail imageDetail = offlineResponse.getResponseMsg().getResult().getImageList().get(i).getImageDetails().get(0);
            if (imageDetail != null) {
                // The poster's image is stored as a bare name and gets the base URL prefixed,
                // while comment user images are passed on as full URLs.
                imageDetail.setUserImagePath(getImageAndSave("http://images.example/travel/public/" + imageDetail.getUserImage(),COUNTRY_IMAGES));
                for (int k = 0; k < imageDetail.getImageComment().size(); k++) {
                    OfflineResponse.ImageComment imageComment = imageDetail.getImageComment().get(k);
                    imageComment.setUserImagePath(getImageAndSave(imageComment.getUserImage(),COUNTRY_IMAGES));
                }
                // MyController.getImagesFromFile splits the file field into URLs. Null entries are
                // skipped, so filePaths keeps the local paths in the same order with the nulls
                // removed.
                String[] imageFile = MyController.getImagesFromFile(imageDetail.getFile());
                List<String> images = new ArrayList<>();
                for (int j = 0; j < imageFile.length; j++) {
                    if (imageFile[j] != null) {
                        String fileImageName = getImageAndSave(imageFile[j],COUNTRY_IMAGES);
                        images.add(fileImageName);
                    }
                }
                imageDetail.setFilePaths(images);
                filledList.add(imageDetail);
            }
        }
        saveImageDetails(filledList);
    }

    /**
     * Works out the local target path before downloading, from the last URL segment, then streams
     * the body into that file in 2048-byte chunks, overwriting any file already there. Any I/O
     * failure is only printed and the path is still returned, so a record can point to a missing
     * or partial file.
     */
    private String getImageAndSave(String url,int type)
    {

        String path = saveImageToStorage(null, url, type);
        try
        {
            URL url1 = new URL(url);

            InputStream is = url1.openStream();
            OutputStream os = new FileOutputStream(path);

            byte[] b = new byte[2048];
            int length;

            while ((length = is.read(b)) != -1) {
                os.write(b, 0, length);
            }

            is.close();
            os.close();
            // The thumbnail is built only after both streams are closed, so it reads the completed
            // video file.
            if(url.contains(".mp4")) {
                Uri uri = Uri.parse(path);
                Bitmap bm = ThumbnailUtils.createVideoThumbnail(MyController.getRealPathFromURI(mContext, uri, "VIDEO"),
                        MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                MyController.SaveThumb(path, bm);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
       return path;
    }

    /**
     * The rows have no key, so inserting a detail twice stores it twice. The logged row id is -1
     * when an insert fails. db is closed at the end.
     */
    public void saveImageDetails(List<OfflineResponse.ImageDetail> imageDetails) {


        for (int i = 0; i < imageDetails.size(); i++) {
            OfflineResponse.ImageDetail imageDetail = imageDetails.get(i);
            ContentValues values = new ContentValues();
            values.put(FeedReaderCountry.FeedEntry.IMAGES_ID, imageDetail.getImageId());
            values.put(FeedReaderCountry.FeedEntry.COUNTRY_ID, imageDetail.getCityId());
            values.put(FeedReaderCountry.FeedEntry.IMAGE_DATA, new Gson().toJson(imageDetail).getBytes());
            long row = db.insert(FeedReaderCountry.FeedEntry.COUNTRY_TABLE_NAME, null, values);
            Log.v("row", row + "");
        }
        db.close();
    }

    /**
     * Emits the country id found in the image table, or null when that table is empty.
     */
    public Observable<String> getCityId() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String id = getCountryId();
                subscriber.onNext(id);
                subscriber.onCompleted();
            }

        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The query has no sort order, so the id comes from whichever row SQLite returns first. The
     * one-element array only holds the value.
     */
    private String getCountryId() {
        String id[] = new String[1];
        String[] projection = {
                FeedReaderCountry.FeedEntry.COUNTRY_ID
        };
        Cursor cursor = db.query(
                FeedReaderCountry.FeedEntry.COUNTRY_TABLE_NAME,                     // The table to query
                projection,                               // The columns to return
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        if (cursor.moveToFirst()) {
            id[0] = cursor.getString(0);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        db.close();

        return cursor.getCount() != 0 ? id[0] : null;
    }

    /**
     * Decodes every stored detail back from JSON; returns null for an empty table and closes db.
     */
    public List<OfflineResponse.ImageDetail> getImageDetails() {
        List<OfflineResponse.ImageDetail> countryDetails = new ArrayList<>();
        String[] projection = {
                FeedReaderCountry.FeedEntry.IMAGE_DATA
        };
        Cursor cur = db.query(
                FeedReaderCountry.FeedEntry.COUNTRY_TABLE_NAME,                     // The table to query
                projection,                               // The columns to return
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        while (cur.moveToNext()) {
            byte[] blob = cur.getBlob(0);
            String str = new String(blob);
            Gson gson = new Gson();
            OfflineResponse.ImageDetail imageDetail = gson.fromJson(str, OfflineResponse.ImageDetail.class);
            countryDetails.add(imageDetail);
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        db.close();
        return cur.getCount() != 0 ? countryDetails : null;
    }

    /**
     * Matches IMAGES_ID as text. Since the column is not unique, the list can hold several details
     * for one id, and it is null when there is no match.
     */
    public List<OfflineResponse.ImageDetail> getImagesById(String imageID) {
        List<OfflineResponse.ImageDetail> IdPhotos = new ArrayList<>();
        String[] projection = {
                FeedReaderCountry.FeedEntry.IMAGE_DATA
        };
        String selection = FeedReaderCountry.FeedEntry.IMAGES_ID + "=?";
        Cursor cur = db.query(
                FeedReaderCountry.FeedEntry.COUNTRY_TABLE_NAME,       // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                new String[]{imageID},                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        while (cur.moveToNext()) {
            byte[] blob = cur.getBlob(0);
            String str = new String(blob);
            Gson gson = new Gson();
            OfflineResponse.ImageDetail imageDetail = gson.fromJson(str, OfflineResponse.ImageDetail.class);
            IdPhotos.add(imageDetail);
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        db.close();
        return cur.getCount() != 0 ? IdPhotos : null;
    }

    private String saveImageToStorage(Bitmap image, String imagePath,int type) {
        FileOutputStream fos;
        String[] filenameArray = imagePath.split("\\/");
        // Any other type keeps the directory left by the previous call.
        switch (type)
        {
            case COUNTRIES_IMAGE:
                mediaStorageDir = AppManager.getAllCitiesDir();
                break;
            case COUNTRY_IMAGES:
                mediaStorageDir = AppManager.getCityImagesDir();
                break;

        }
        // Returns null when the directory is missing and cannot be created.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("TravelApp", "failed to create directory");
        } else {
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + filenameArray[filenameArray.length - 1]);
            // An existing file short-circuits here, although getImageAndSave still downloads over
            // it.
            if (mediaFile.exists()) {
                return mediaFile.getAbsolutePath();
            } else {
                // getImageAndSave always passes null, so there this method only supplies the path.
                // With a bitmap it writes a PNG, where the quality value of 100 has no effect.
                if (image != null) {
                    try {
                        fos = new FileOutputStream(mediaFile);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        fos.write(byteArray);
                        fos.close();
                        return mediaFile.getAbsolutePath();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {

                    return mediaFile.getAbsolutePath();
                }
            }
        }
        // Reached when the directory step fails or writing the bitmap throws.
        return null;
    }
}
