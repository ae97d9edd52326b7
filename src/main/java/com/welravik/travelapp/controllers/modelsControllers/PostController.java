/*
 * Wraps one Post model and talks to the travel backend on its behalf: it loads the post with its
 * comments, sends a comment with an optional image or location, marks the post solved, and fetches
 * the list of post types. Each network operation is an RxJava Observable built with
 * Observable.create, so nothing happens until it is subscribed; it then runs a blocking OkHttp
 * POST on a new thread and delivers results on the Android main thread. Every request carries the
 * logged-in user's id and token from UserController. Loaded and newly sent comments collect in
 * commentList as CommentController wrappers. The post id in the model must be set, for example
 * with setPostID, before getAllPostData, sendComment or reportAnswer is subscribed, because each
 * of them reads it to build its request.
 */
package com.welravik.travelapp.controllers.modelsControllers;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.Comment;
import com.welravik.travelapp.models.Post;
import com.welravik.travelapp.models.Post.PostTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Post controller
 */
public class PostController extends BaseController<Post>{

    /**
     * Endpoint names, each appended to the same base path to form the request URL of one operation
     * below.
     */
    private static final String api_postData = "get_post";
    private static final String api_addComment = "add_post_comment";
    private static final String api_solved = "add_solved";
    private static final String api_postTypes = "get_type";
    /**
     * Held only in this controller, not in the Post model, and no request in this class reads it;
     * it is set and read through setPostType and getPostType.
     */
    private PostTypes postType;

    //The list of comments for a specific post
    private List<CommentController> commentList;

    /**
     * Starts with an empty Post so the getters and setters work before anything has been loaded;
     * getAllPostData later replaces this model with the server's copy.
     */
    public PostController(Context context) {
        super(context);
        model = new Post();
    }

    public String getDescription() {
        return ((Post)(model)).getDescription();
    }

    public void setDescription(String description) {
        ((Post)(model)).setDescription(description);
    }

    public int getTotalComment() {
        return ((Post)(model)).getTotalComment();
    }

    public void setTotalComment(int totalComment) {
        ((Post)(model)).setTotalComment(totalComment);
    }

    public List<CommentController> getCommentList() {
        return commentList;
    }

    /**
     * Wraps a Comment model in its own CommentController. The list is created on first use, so
     * getCommentList returns null until at least one comment has been added. Whether a comment
     * already in the list is added again depends on CommentController's equals, which contains
     * uses.
     */
    protected void addComment(Comment commentModel){
        CommentController comment = new CommentController(context);
        comment.setModel(commentModel);
        if(commentList == null)
            commentList = new ArrayList<>();
        if(!commentList.contains(comment))
            commentList.add(comment);
    }

    public String getPostID() {
        return ((Post)(model)).getPostID();
    }

    public void setPostID(String postID){
        ((Post)(model)).setPostID(postID);
    }

    public void setType(int type) {
        ((Post) model).setTypeId(type);
    }

    public String getUserImage() {
        return ((Post) model).getUserImage();
    }

    public boolean isUserVerified() {
        return ((Post) model).isUserVerified();
    }

    public String getTimestamp() {
        return ((Post) model).getTimeStamp();
    }

    public boolean isSolved() {
        return ((Post) model).isSolved();
    }

    /**
     * True only when the post's owner id matches the logged-in user's id, ignoring case;
     * reportAnswer checks it before sending anything.
     */
    public boolean canAnswerPost() {
        return ((Post) model).getUserId().equalsIgnoreCase(UserController.getLoggedInUser().getUserID());
    }

    public void setTitle(String title) {
        ((Post) model).setTitle(title);
    }

    public String getTitle() {
        return ((Post) model).getTitle();
    }

    public String getUserId() {
        return ((Post) model).getUserId();
    }

    public void setPostType(PostTypes postType) {
        this.postType = postType;
    }

    public PostTypes getPostType() {
        return postType;
    }

    /**
     * Observable wrapper for post details request
     * @return return from 'onNext' the comments of the post
     */
    public Observable<List<CommentController>> getAllPostData() {
        // The request body reads the post id from the current model when the Observable is
        // subscribed, not when this method is called.
        return Observable.create(new Observable.OnSubscribe<List<CommentController>>() {
            @Override
            public void call(Subscriber<? super List<CommentController>> sub) {
                String url = "https://api.example/travel/public/index.php/" + api_postData;

                RequestBody formBody = new FormBody.Builder()
                        .add("post_id", String.valueOf(((Post)(model)).getPostID()))
                        .add("user_id", UserController.getLoggedInUser().getUserID())
                        .add("token", UserController.getLoggedInUser().getToken())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                // The call runs synchronously here, which is safe from the main thread only
                // because subscribeOn moves the whole body onto a new thread.
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    JSONObject jsonObject;
                    String responseString = response.body().string();
                    Logger.i(logTAG, url);
                    Logger.i(logTAG, "response is " + responseString);
                    // A response the base class judges unsuccessful is turned into a
                    // RuntimeException that carries the server's error message.
                    if(isResponseSuccessful(responseString)){
                        jsonObject = new JSONObject(responseString);
                        jsonObject = jsonObject.getJSONObject("responseMsg");
                        JSONArray postJSONArray = jsonObject.getJSONArray("result");
                        // Each element of the result array replaces the model wholesale with a
                        // Gson-parsed Post, so after the loop the model holds the last element.
                        // Its comments are then appended to commentList, which this method never
                        // clears.
                        for(int j = 0; j < postJSONArray.length(); j++) {

                            JSONObject postJSON = postJSONArray.getJSONObject(j);
                            Gson gson = new Gson();
                            model = gson.fromJson(postJSON.toString(), Post.class);

                            // A post object without a comment key throws JSONException here, and
                            // the catch below ends the whole load with onError.
                            JSONArray commentsJSONArray =  postJSON.getJSONArray("comment");
                            setCommentJSONArray(commentsJSONArray);
                        }

                        // Emits the shared commentList itself, not a copy. It is null if the
                        // result held no comments and none had been added before.
                        sub.onNext(commentList);
                        sub.onCompleted();
                    } else {
                        Logger.e(logTAG, getErrorMessage(responseString));
                        sub.onError(new RuntimeException(getErrorMessage(responseString)));
                    }
                }
                catch (IOException | JSONException e){
                    Logger.e(e);
                    sub.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Each element is parsed on its own, so a malformed entry is logged and skipped and the
     * remaining comments still load.
     */
    public void setCommentJSONArray(JSONArray commentsJSONArray){
        for(int j = 0; j < commentsJSONArray.length(); j++){
            try {
                JSONObject commentJSON = commentsJSONArray.getJSONObject(j);
                Gson gson = new Gson();
                Comment tempModel = gson.fromJson(commentJSON.toString(), Comment.class);
                addComment(tempModel);
            }
            catch(JSONException e){
                Logger.e(e);
            }
        }
    }

    /**
     * Observable wrapper for sending comment request
     * @param comment the comment text to send
     * @param mediaFile image file to attach, can be null
     * @param gps can be null, same as {@param mediaFile}
     * @return can't return anything
     */
    public Observable<Void> sendComment(final String comment, final File mediaFile, final Location gps){
        // The body is a multipart form so that an image file can travel alongside the text fields;
        // the image and location parts are added only when their arguments are non-null.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                OkHttpClient client = new OkHttpClient();
                String url = "https://api.example/travel/public/index.php/" + api_addComment;

                MultipartBody.Builder requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", UserController.getLoggedInUser().getUserID())
                        .addFormDataPart("token", UserController.getLoggedInUser().getToken())
                        .addFormDataPart("post_id", ((Post)(model)).getPostID())
                        .addFormDataPart("comment", comment);
                // The MIME type is built from the file's extension; for a file named photo.jpg the
                // extension is jpg and the part is sent as image/jpg under the file's own name.
                if(mediaFile != null){
                    requestBody.addFormDataPart("media_type", "img");
                    String extension = MimeTypeMap.getFileExtensionFromUrl(mediaFile.toURI().toString());
                    requestBody.addFormDataPart("media_url", mediaFile.getName(),
                            RequestBody.create(MediaType.parse("image/" + extension), mediaFile));
                }
                String gpsCoord = null;
                // The coordinates are sent as one latitude,longitude string; latitude 52.37 and
                // longitude 4.89 give 52.37,4.89. If both a file and a location are passed, the
                // form carries two media_type parts, img followed by gps.
                if(gps != null){
                    gpsCoord = gps.getLatitude() + "," +  gps.getLongitude();
                    requestBody.addFormDataPart("media_type", "gps");
                    requestBody.addFormDataPart("media_gps", gpsCoord);
                }

                RequestBody formBody = requestBody.build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    Logger.i(logTAG, "response is " + responseString);
                    // The server returns only the new comment_id, so the rest of the Comment is
                    // filled in locally from the arguments and the logged-in user. This lets the
                    // new comment appear without reloading the post.
                    if(isResponseSuccessful(responseString)){
                        JSONObject jsonObject = new JSONObject(responseString);
                        jsonObject = jsonObject.getJSONObject("responseMsg");
                        JSONObject resultJsonObject = jsonObject.getJSONObject("result");
                        Comment addedComment = new Comment();
                        addedComment.setCommentID(resultJsonObject.getString("comment_id"));
                        addedComment.setCommentText(comment);
                        // Location decides the type: gps whenever a location was passed, otherwise
                        // img, even when no file was attached.
                        if(gps == null)
                            addedComment.setMediaType("img");
                        else
                            addedComment.setMediaType("gps");
                        addedComment.setPostID(getPostID());
                        addedComment.setUserName(UserController.getLoggedInUser().getName());
                        addedComment.setUserImage(UserController.getLoggedInUser().getImageURL());
                        addedComment.setUserID(UserController.getLoggedInUser().getUserID());
                        addedComment.setUserVerified(String.valueOf(UserController.getLoggedInUser().isVerified()));
                        addedComment.setMediaGPS(gpsCoord);
                        // The stored media URL is the local file URI of the uploaded image, not a
                        // server address.
                        if(mediaFile != null)
                            addedComment.setMediaURL(String.valueOf(Uri.fromFile(mediaFile)));
                        addedComment.setUserVerified(String.valueOf(UserController.getLoggedInUser().isVerified()));
                        // The new comment goes into commentList; the subscriber gets no onNext,
                        // only completion, and must read getCommentList to see it.
                        addComment(addedComment);

                        sub.onCompleted();
                    } else {
                        String message = getErrorMessage(responseString);
                        Logger.e(logTAG, message);
                        sub.onError(new RuntimeException(message));
                    }
                }
                catch (Exception e){
                    Logger.e(e);
                    sub.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observable wrapper for reporting post has been answered request
     * @return can't return anything
     */
    public Observable<Void> reportAnswer(){
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                // The ownership check comes first, so a user who does not own the post gets an
                // immediate error and no request is sent.
                if(canAnswerPost()) {
                    String url = "https://api.example/travel/public/index.php/" + api_solved;

                    RequestBody formBody = new FormBody.Builder()
                            .add("user_id", UserController.getLoggedInUser().getUserID())
                            .add("token", UserController.getLoggedInUser().getToken())
                            .add("post_id", String.valueOf(((Post) (model)).getPostID()))
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();
                    try {
                        OkHttpClient client = new OkHttpClient();
                        Response response = client.newCall(request).execute();
                        JSONObject jsonObject;
                        String responseString = response.body().string();
                        if (isResponseSuccessful(responseString)) {
                            Logger.i(logTAG, "response is " + responseString);
                            // The success path only requires the result to contain post_id; its
                            // value is not used.
                            jsonObject = getResultJSONObject(responseString);
                            // throws if the result carries no post id
                            jsonObject.getString("post_id");

                            sub.onCompleted();
                        } else {
                            String message = getErrorMessage(responseString);
                            // A post that is already solved counts as success (the message is
                            // compared ignoring case), so marking it solved twice completes
                            // normally instead of failing.
                            if (message.equalsIgnoreCase("Its already solved")) {
                                sub.onCompleted();
                            } else {
                                Logger.e(logTAG, message);
                                sub.onError(new RuntimeException(message));
                            }
                        }
                    } catch (IOException | JSONException e) {
                        Logger.e(e);
                        sub.onError(e);
                    }
                } else {
                    sub.onError(new RuntimeException("Can't answer the post if i am not the owner"));
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observable wrapper for requesting the post types
     * @return return from 'onNext' the post types, preceded by an "All" entry
     */
    public Observable<List<PostTypes>> requestTypes(){
        // Builds the list fresh on every subscription and does not cache it. With three types from
        // the server the emitted list has four entries: the synthetic All entry first, then the
        // server's types in their original order.
        return Observable.create(new Observable.OnSubscribe<List<PostTypes>>() {
            @Override
            public void call(Subscriber<? super List<PostTypes>> sub) {
                String url = "https://api.example/travel/public/index.php/" + api_postTypes;

                RequestBody formBody = new FormBody.Builder()
                        .add("user_id", UserController.getLoggedInUser().getUserID())
                        .add("token", UserController.getLoggedInUser().getToken())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    JSONArray jsonArray;
                    String responseString = response.body().string();
                    List<PostTypes> postTypesList = new ArrayList<>();
                    Logger.i(logTAG, "response is " + responseString);
                    if(isResponseSuccessful(responseString)) {
                        jsonArray = getResultJSONArray(responseString);
                        PostTypes allType = new PostTypes();
                        // Type id -1 marks the All entry; it does not come from the server.
                        allType.setTypeId(-1);
                        allType.setTypeName("All");
                        postTypesList.add(allType);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject postJSON = jsonArray.getJSONObject(j);
                            Gson gson = new Gson();
                            PostTypes postTypes = gson.fromJson(postJSON.toString(), PostTypes.class);
                            postTypesList.add(postTypes);
                        }
                        sub.onNext(postTypesList);
                        sub.onCompleted();
                    } else {
                        String message = getErrorMessage(responseString);
                        Logger.e(logTAG, message);
                        sub.onError(new RuntimeException(message));
                    }
                }
                catch (IOException | JSONException e) {
                    Logger.e(e);
                    sub.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observable wrapper for deleting comment request
     * @param commentController the comment controller which has the model that need to be deleted
     * @return can't return anything
     */
    public Observable<Void> deleteComment(final CommentController commentController){
        // Delegates the server call to the CommentController. The item is removed from commentList
        // only after that call completes, so a failed delete leaves the local list unchanged.
        // remove matches the item using CommentController's equals.
        return commentController.deleteComment()
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        commentList.remove(commentController);
                    }
                });
    }

    /**
     * Two controllers are equal only when the base comparison succeeds and their posts' ids match
     * ignoring case. The cast of o is reached only after super.equals has returned true.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if(super.equals(o)) {
            Post temPost = (Post) ((PostController) o).model;
            Post post = (Post) model;
            isEqual = post.getPostID().equalsIgnoreCase(temPost.getPostID());
        }
        return isEqual;
    }

}
