/*
 * Wraps a Comment model for the views: getters and setters read and write it, and two observables
 * rate or delete the comment. Both send form POSTs signed with the logged-in user's id and token.
 * Each request is built and sent only when subscribed, on a new thread, and its result is reported
 * on the main thread. The rating count is also pushed through a BehaviorSubject, so views
 * subscribed to rateCounterObservable see each new count that setRateCount stores, including the
 * one a successful rate call returns.
 */
package com.welravik.travelapp.controllers.modelsControllers;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.Comment;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class CommentController extends BaseController<Comment> {

    private final String api_deleteComment = "delete_post_comment";
    private final String rateComment = "comment_rate";
    /**
     * Created lazily by whichever of setRateCount or rateCounterObservable runs first, seeded with
     * the current count; a BehaviorSubject replays its latest value to each new subscriber.
     */
    private BehaviorSubject<String> subject;

    public CommentController(Context context) {
        super(context);
    }

    public String getUserImageURL() {
        return ((Comment)this.model).getUserImage();
    }

    public String getUserID() {
        return ((Comment)this.model).getUserID();
    }

    public void setUserImageURL(String userImageURL) {
        ((Comment)this.model).setUserImage(userImageURL);
    }

    public String getPostID() {
        return ((Comment)this.model).getPostID();
    }

    public void setPostID(String postID) {
        ((Comment)this.model).setPostID(postID);
    }

    public String getRateCount() {
        return ((Comment)this.model).getRating();
    }

    /**
     * Parses the stored rating string, e.g. "12" gives 12 and null gives 0; a non-numeric string
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int getRateCountValue() {
        int returnedValue = 0;

        String ratingValue = ((Comment) this.model).getRating();
        // In order to avoid null pointer
        if (ratingValue != null) {
            returnedValue = Integer.parseInt(((Comment) this.model).getRating());
        }
        return returnedValue;
    }

    public boolean ratingStatus() {return ((Comment)this.model).ratingStatus();}

    public void setRatingStatus(boolean status) {((Comment)this.model).setRatingStatus(status);}

    /**
     * Stores the count on the model first, then publishes it; creating the subject with the value
     * already makes it the latest item, so that branch needs no onNext.
     */
    public void setRateCount(String rateCount){
        ((Comment)this.model).setRating(rateCount);

        // notify the subscribers of the new count
        if (subject == null)
            subject = BehaviorSubject.create(rateCount);
        else
            subject.onNext(rateCount);
    }

    /**
     * ratingStatus on the model is true once the user has rated, so permission is its negation;
     * setCanRate stores the inverse the same way.
     */
    public boolean canRate(){
        return !((Comment)this.model).ratingStatus();
    }

    public void setCanRate(boolean value){
        ((Comment)this.model).setRatingStatus(!value);
    }

    public String getMediaType() {
        return ((Comment)this.model).getMediaType();
    }

    /**
     * distinctUntilChanged drops repeated counts, e.g. storing "5" twice emits once, and observeOn
     * moves delivery to the main thread for view updates.
     */
    public Observable<String> rateCounterObservable() {
        if (subject == null)
            subject = BehaviorSubject.create(getRateCount());

        return subject
                .asObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void setCommentImageURL(Uri imageURL) {
        ((Comment)this.model).setMediaURL(imageURL.toString());
    }

    public String getCommentImageURL(){
        return ((Comment)this.model).getMediaURL();
    }

    public void setCommentID(String commentID) {
        ((Comment)this.model).setCommentID(commentID);
    }

    public String getCommentID(){
        return ((Comment)this.model).getCommentID();
    }

    @Nullable
    public LatLng getGPS(){
        // Splits a "lat,lng" string at the first comma, e.g. "10.5,20.25" gives index 4, latitude
        // 10.5 and longitude 20.25; null or empty text gives null.
        LatLng location = null;
        String coordinatesString = ((Comment)this.model).getMediaGPS();
        if (coordinatesString != null && coordinatesString.length() > 0) {
            int index = coordinatesString.indexOf(",");
            String latitude = coordinatesString.substring(0, index);
            String longitude = coordinatesString.substring(index + 1, coordinatesString.length());

            location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        }

        return location;
    }

    public void setTitle(String text) {
        ((Comment)this.model).setCommentText(text);
    }

    public String getTitle() {
        return ((Comment)this.model).getCommentText();
    }

    /**
     * Boolean.parseBoolean accepts only "true", ignoring case, so any other text, such as "1",
     * reads as not verified, as does null.
     */
    public boolean isUserVerified() {
        boolean result = false;

        if (((Comment)this.model).getUserVerified() != null)
            result = Boolean.parseBoolean(((Comment)this.model).getUserVerified());

        return result;
    }

    /**
     * Encodes the vote direction as the "1" or "0" value sent in the rating form field.
     */
    private String booleanToInt(boolean condition){
        return condition ? "1": "0";
    }

    /**
     * The logged-in user and comment id are read at subscription time, not when this method is
     * called. On success the server's comment_id is written back to the model, and its rating goes
     * through setRateCount to any counter subscriber. The setCanRate(false) at the end runs after
     * success, server error and exception alike, so the comment is marked as rated in every case.
     */
    public Observable<Void> rate(final boolean rateUp){

        return Observable.create(

                new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(final Subscriber<? super Void> sub) {
                        String URL = WEBSITE_API + rateComment;

                        RequestBody requestBody = new FormBody.Builder()
                                .add("user_id", UserController.getLoggedInUser().getUserID())
                                .add("token", UserController.getLoggedInUser().getToken())
                                .add("comment_id", ((Comment)model).getCommentID())
                                .add("rating", booleanToInt(rateUp))
                                .build();

                        Request request = new Request.Builder()
                                .url(URL)
                                .post(requestBody)
                                .build();

                        try {
                            OkHttpClient client = new OkHttpClient();

                            Call call = client.newCall(request);
                            Response response = call.execute();

                            final String responseString = response.body().string();
                            Logger.i(logTAG, "response is " + responseString);

                            // A JSON error inside this branch, such as a missing rating key, falls
                            // into the catch below and is reported through onError.
                            if (isResponseSuccessful(responseString)) {

                                JSONObject result = getResultJSONObject(responseString);

                                ((Comment)model).setCommentID(result.getString("comment_id"));
                                setRateCount(result.getString("rating"));

                                sub.onCompleted();

                            } else {

                                String error = getErrorMessage(responseString);
                                Logger.e(logTAG, error);
                                sub.onError(new RuntimeException(error));

                            }
                        } catch (IOException | JSONException e) {
                            Logger.e(e);
                            sub.onError(e);
                        }

                        setCanRate(false);
                    }
                }
                ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Ownership is checked before any network work; a non-owner gets IllegalAccessException
     * through onError and no request is sent. Only IOException is caught, because the parsing
     * helpers catch their own JSON errors.
     */
    protected Observable<Void> deleteComment(){
        return Observable.create(
                new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(final Subscriber<? super Void> sub) {

                        if (canDelete()) {
                            String URL = WEBSITE_API + api_deleteComment;

                            RequestBody requestBody = new FormBody.Builder()
                                    .add("user_id", UserController.getLoggedInUser().getUserID())
                                    .add("token", UserController.getLoggedInUser().getToken())
                                    .add("comment_id", ((Comment)model).getCommentID())
                                    .build();

                            Request request = new Request.Builder()
                                    .url(URL)
                                    .post(requestBody)
                                    .build();

                            try {
                                OkHttpClient client = new OkHttpClient();

                                Call call = client.newCall(request);
                                Response response = call.execute();

                                final String responseString = response.body().string();
                                if (isResponseSuccessful(responseString)){
                                    Logger.i(logTAG, "response is " + responseString);

                                    sub.onCompleted();
                                }else {
                                    String error = getErrorMessage(responseString);
                                    sub.onError(new RuntimeException(error));
                                }
                            } catch (IOException e) {
                                Logger.e(e);
                                sub.onError(e);
                            }
                        }else{
                            sub.onError(new IllegalAccessException("you are not the owner of the comment"));
                        }
                    }
                }
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Compares the logged-in user's id with the comment author's id; equals is called on the
     * logged-in id, so that id must not be null.
     */
    public boolean canDelete() {
        String id = UserController.getLoggedInUser().getUserID();
        return id.equals(((Comment)model).getUserID());
    }

    /**
     * After the base type check, two controllers match when their comment ids are equal ignoring
     * case; the argument is cast to CommentController, so it must be one.
     */
    @Override
    public boolean equals(Object obj) {

        boolean result = false;

        if (super.equals(obj)){
            String tempID = ((Comment) ((CommentController) obj).getModel()).getCommentID();
            String id = ((Comment)model).getCommentID();
            result = tempID.equalsIgnoreCase(id);
        }

        return result;
    }
}
