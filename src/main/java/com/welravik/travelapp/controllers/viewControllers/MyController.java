/*
 * Gathers helpers that screens share. It posts forms and lets Gson turn the JSON reply into a
 * given class, and it sends the multipart add_image upload. Static helpers cover connectivity,
 * alerts, content Uris, video frames, a process-wide thumbnail map, directory deletion and text
 * filters. Both network calls run on a fresh RxJava thread and report back on the main thread:
 * callApi subscribes by itself and answers through a listener, while addImage returns an
 * Observable that does nothing until the caller subscribes. The upload takes the logged-in user
 * from CashManager.
 */
package com.welravik.travelapp.controllers.viewControllers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.destination.AllCitiesResponse;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.models.login_registeration.LoginResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Screen-side helpers: calls whose replies Gson parses straight into a response class, the
 * traveller's upload, network state, media paths and thumbnails, and the city and photo filters.
 * It keeps no screen, so one instance serves every caller.
 */
public class MyController {

    private static final String logTAG = "MyController";
    /**
     * The endpoint for addImage only; callApi takes its URL from the caller.
     */
    private static final String api_addImage = "https://travel-api.example/travel/public/index.php/add_image";

    private static MyController instance;

    /**
     * Video thumbnails by file path or URL, kept for the life of the process.
     */
    private static final Map<String, Bitmap> thumbs = new HashMap<>();

    /**
     * Public, static and with no setter here; both stay 0 until other code assigns them.
     */
    public static int ScreenWidth;
    public static int ScreenHeight;

    private MyController() {
    }

    /**
     * Synchronized so that a first call from two threads still builds only one instance.
     */
    public static synchronized MyController getInstance(Context context) {
        if (instance == null)
            instance = new MyController();
        return instance;
    }

    /**
     * Posts params as a form to url and hands the listener the reply parsed into cls, on the main
     * thread. A reply reporting a failure is still handed on parsed; a failed connection or a body
     * that does not parse gives null. refreshLayout, when given, shows refreshing meanwhile.
     */
    public void callApi(final String url, final HashMap<String, String> params, final Class cls,
                        final OnResponseListener listener, final SwipeRefreshLayout refreshLayout) {
        // Started on the calling thread before the work is scheduled, so when a layout is given
        // this must be called on the main thread.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);

        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> sub) {
                FormBody.Builder builder = new FormBody.Builder();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Null values are skipped, so that field is absent from the form rather
                        // than sent empty.
                        if (entry.getValue() != null)
                            builder.add(entry.getKey(), entry.getValue());
                    }
                }
                Request request = new Request.Builder()
                        .url(url)
                        .post(builder.build())
                        .build();
                try {
                    // A new OkHttpClient on every call means calls share no connection pool or
                    // cache.
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    Logger.i(logTAG, url);
                    Logger.i(logTAG, "response is " + responseString);
                    // The reply goes straight into cls with no status check, which is why a
                    // failure reply still reaches the listener; an empty body parses to null.
                    sub.onNext(new Gson().fromJson(responseString, cls));
                    sub.onCompleted();
                } catch (IOException | JsonParseException e) {
                    Logger.e(e);
                    sub.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors reach the listener as null, so the listener cannot tell a network
                        // failure from a body that did not parse.
                        deliver(null);
                    }

                    @Override
                    public void onNext(Object o) {
                        deliver(o);
                    }

                    // The refresh stops first, so a listener that starts another call can show it.
                    private void deliver(Object o) {
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        listener.onResponse(o);
                    }
                });
    }

    /**
     * The same call with no refresh indicator, for callers that show none.
     */
    public void callOfflineApi(String url, HashMap<String, String> params, Class cls, OnResponseListener listener) {
        callApi(url, params, cls, listener, null);
    }

    /**
     * Uploads the traveller's files to a city as add_image: type 1 for images, 2 for a video.
     * Completes on the main thread; a refused upload ends in onError with the server's reason.
     * refreshLayout, when given, shows refreshing while the upload runs.
     */
    public Observable<Void> addImage(final String cityId, final String typeId, final String comment, final String gps,
                                     final List<File> files, final int type, final SwipeRefreshLayout refreshLayout) {
        // Nothing runs until subscribed, and each subscription builds and sends the upload again.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                // Read on the worker thread when the upload starts, so it uses whoever is logged
                // in at that moment.
                LoginResponse.Result user = CashManager.getInstance().getUserInfo();
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", user.getUserId())
                        .addFormDataPart("token", user.getToken())
                        .addFormDataPart("city_id", cityId)
                        .addFormDataPart("type_id", typeId)
                        .addFormDataPart("comment", comment)
                        .addFormDataPart("gps", gps)
                        .addFormDataPart("media_type", String.valueOf(type));

                // The MIME type joins this kind with the file's extension: clip.mp4 with type 2
                // gives video/mp4, and photo.jpg with type 1 gives image/jpg.
                String mediaKind = (type == 2) ? "video/" : "image/";
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toString());
                    // Parts are named file0, file1 and so on in list order; an empty list sends
                    // only the form fields.
                    builder.addFormDataPart("file" + i, file.getName(),
                            RequestBody.create(MediaType.parse(mediaKind + extension), file));
                }

                Request request = new Request.Builder()
                        .url(api_addImage)
                        .post(builder.build())
                        .build();
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    Logger.i(logTAG, "response is " + responseString);
                    JSONObject root = new JSONObject(responseString);
                    // getString throws JSONException when the key is missing, and that lands in
                    // the catch as onError.
                    String responseCode = root.getString("responseCode");
                    // The same codes pass as in BaseController.isResponseSuccessful.
                    if (responseCode.equals("200") || responseCode.equals("201")
                            || responseCode.equals("204") || responseCode.equals("300")) {
                        sub.onCompleted();
                    } else {
                        // A refused reply must carry responseMsg.statusReason; if it does not, the
                        // resulting JSONException also ends in onError.
                        String error = root.getJSONObject("responseMsg").getString("statusReason");
                        Logger.e(logTAG, error);
                        sub.onError(new RuntimeException(error));
                    }
                } catch (IOException | JSONException e) {
                    Logger.e(e);
                    sub.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(true);
                    }
                })
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Asks the application's ConnectivityManager whether a network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AppManager.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network at all, and that counts as
        // offline.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showAlertDialog(String message, Activity activity) {
        // The OK button has no listener, so it only closes the alert.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The backend joins the media URLs of one post with ","; a single URL gives one element and
     * a null file none.
     */
    public static String[] getImagesFromFile(String file) {
        if (file == null)
            return new String[0];
        // For example, "a.jpg,b.jpg" gives two elements.
        return file.split(",");
    }

    /**
     * A content: Uri is looked up in MediaStore ("VIDEO" asks the video table, anything else the
     * image table); any other Uri, such as a plain file path, gives its path.
     */
    public static String getRealPathFromURI(Context context, Uri uri, String type) {
        // Uris that are not content:, such as file:, skip the lookup, and their path is returned
        // as it is.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return uri.getPath();

        String column = "VIDEO".equals(type) ? MediaStore.Video.Media.DATA : MediaStore.Images.Media.DATA;
        String path = null;
        // A null cursor, an empty cursor or no first row all leave path null;
        // getColumnIndexOrThrow throws if the provider lacks the column.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(column));
            cursor.close();
        }
        return path;
    }

    /**
     * Takes a frame of a remote video on a worker thread and delivers it on the main thread. The
     * frame is null when the video gives none.
     */
    public static Observable<Bitmap> getVideoThumb(final String url) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> sub) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<String, String>());
                    // Without a time argument the retriever chooses the frame itself, and it can
                    // return null.
                    Bitmap frame = retriever.getFrameAtTime();
                    sub.onNext(frame);
                    sub.onCompleted();
                } catch (RuntimeException e) {
                    Logger.e(e);
                    sub.onError(e);
                } finally {
                    // Wrapped so that a failure while releasing the retriever is only logged and
                    // does not change what the subscriber has already received.
                    try {
                        retriever.release();
                    } catch (IOException | RuntimeException e) {
                        Logger.e(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A null bitmap is not kept.
     */
    public static void SaveThumb(String key, Bitmap bitmap) {
        if (bitmap == null)
            return;
        // A second save under the same key replaces the earlier bitmap.
        synchronized (thumbs) {
            thumbs.put(key, bitmap);
        }
    }

    /**
     * Returns the thumbnail kept under key, or null.
     */
    public static Bitmap getSavedThumb(String key) {
        synchronized (thumbs) {
            return thumbs.get(key);
        }
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static void deleteDirectory(File directory) {
        // listFiles is null for a plain file or a directory that cannot be read, and then only the
        // final delete runs.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are deleted first because File.delete fails on a non-empty directory;
                // failed deletes are ignored.
                if (child.isDirectory())
                    deleteDirectory(child);
                else
                    child.delete();
            }
        }
        directory.delete();
    }

    /**
     * Cities whose name contains the query, ignoring case, in list order. Never null.
     */
    public List<AllCitiesResponse.Result> getFilterData(String query, List<AllCitiesResponse.Result> cities) {
        List<AllCitiesResponse.Result> filtered = new ArrayList<>();
        if (cities == null)
            return filtered;
        // query must not be null; both sides are lower-cased with the default locale.
        String text = query.toLowerCase();
        for (AllCitiesResponse.Result city : cities) {
            // Null entries and entries without a name are skipped; for example, the query "par"
            // keeps a city named Paris.
            if (city != null && city.getCityName() != null && city.getCityName().toLowerCase().contains(text))
                filtered.add(city);
        }
        return filtered;
    }

    /**
     * Photos whose description contains the query, ignoring case, in list order. Never null.
     */
    public List<CityPhotosResponse.ImageList> FilterPhotos(String query, List<CityPhotosResponse.ImageList> photos) {
        List<CityPhotosResponse.ImageList> filtered = new ArrayList<>();
        if (photos == null)
            return filtered;
        String text = query.toLowerCase();
        for (CityPhotosResponse.ImageList photo : photos) {
            // The same rules as getFilterData, applied to the description.
            if (photo != null && photo.getDescription() != null && photo.getDescription().toLowerCase().contains(text))
                filtered.add(photo);
        }
        return filtered;
    }
}
