/*
 * Holds one Country and pages through its posts. loadPosts fetches pages into a cached list of
 * PostController, advancing a start offset while the server's total exceeds what is held. addPost
 * uploads a new post, with an optional image, and puts it at the front of that list. Both read the
 * logged-in user's id and token at subscription time, run on a new thread and report on the main
 * thread. The index, canGetMore and list fields carry state between successive loadPosts calls,
 * and forceRefresh resets all three.
 */
package com.welravik.travelapp.controllers.modelsControllers;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.Country;
import com.welravik.travelapp.models.Post;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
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
import rx.schedulers.Schedulers;

public class CountryController extends BaseController<Country> {

    /**
     * Created on the first load or add and then reused; getPostControllers hands out this same
     * list, so it is null until one of those has run.
     */
    private List<PostController> postControllers;

    private final static String api_allPosts = "get_all_post";
    private static final String api_addPost = "add_post";

    /**
     * Start offset sent with the next page request; it grows by 10 after each page that leaves
     * more posts on the server.
     */
    private int index = 0;
    /**
     * Cleared while a request is running, so a second load returns the cached list instead of
     * fetching the same page again. A failed request sets it again, so the page can be retried.
     */
    private boolean canGetMore = true;

    public CountryController(Context context) {
        super(context);
    }

    public Observable<List<PostController>> loadPosts(final boolean forceRefresh) {

        return Observable.create(
                new Observable.OnSubscribe<List<PostController>>() {
                    @Override
                    public void call(final Subscriber<? super List<PostController>> sub) {

                        // The list is emptied and paging restarts at offset 0 before oldSize is
                        // measured, so the fetch that follows is treated as a first load.
                        if (forceRefresh) {

                            if (postControllers != null)
                                postControllers.clear();

                            index = 0;
                            canGetMore = true;

                        }

                        // Size before this page, used below to tell whether the page added
                        // anything.
                        int oldSize = getPostsListSize();

                        if (canGetMore) {

                            canGetMore = false;
                            String URL = WEBSITE_API + api_allPosts;

                            Request request;
                            RequestBody requestBody;
                            OkHttpClient client = new OkHttpClient();

                            FormBody.Builder builder = new FormBody.Builder()
                                    .add("user_id", UserController.getLoggedInUser().getUserID())
                                    .add("token", UserController.getLoggedInUser().getToken())
                                    .add("start", String.valueOf(index));

                            // Only positive ids narrow the query, so the "all" entry with id -1,
                            // or an unset id of 0, asks for posts of every country.
                            if (model.getId() > 0)
                                builder.add("country_id", String.valueOf(model.getId()));

                            requestBody = builder.build();

                            request = new Request.Builder()
                                    .url(URL)
                                    .post(requestBody)
                                    .build();

                            if (postControllers == null)
                                postControllers = new ArrayList<>();

                            try {

                                Call call = client.newCall(request);
                                Response response = call.execute();
                                final String responseString = response.body().string();

                                if (isResponseSuccessful(responseString)) {

                                    Logger.i(logTAG, "response is " + responseString);

                                    JSONObject resultObject = getResultJSONObject(responseString);
                                    JSONArray array = resultObject.getJSONArray("post_list");
                                    for (int j = 0; j < array.length(); j++) {

                                        JSONObject jsonPost = array.getJSONObject(j);

                                        Gson gson = new Gson();
                                        PostController tempController = new PostController(context);
                                        Post post = gson.fromJson(jsonPost.toString(), Post.class);
                                        tempController.setModel(post);

                                        // set the post type
                                        Post.PostTypes postType = new Post.PostTypes();
                                        // The post type is rebuilt from the model's type_id, so
                                        // the controller carries a PostTypes object and not just
                                        // the raw id.
                                        postType.setTypeId(post.getType_id());
                                        tempController.setPostType(postType);

                                        // avoid duplicating the same item in the list
                                        if (!postControllers.contains(tempController))
                                            postControllers.add(tempController);
                                    }

                                    // Paging rule, e.g. total_post 25: if the first page brings 10
                                    // posts, 25 > 10 and the offset moves to 10. After the second,
                                    // 20 held, the offset moves to 20. After the third, 25 held,
                                    // 25 is not above 25, so canGetMore turns false and later
                                    // calls return the cached list.
                                    int totalPost = resultObject.getInt("total_post");
                                    if (totalPost > postControllers.size()) {
                                        canGetMore = true;
                                        index = index + 10;
                                    } else
                                        canGetMore = false;


                                    // If the list has been updated, or on a first load, which
                                    // hands on an empty list too
                                    if (oldSize != postControllers.size() || oldSize == 0)
                                        sub.onNext(postControllers);

                                    // When a page adds nothing to a non-empty list, the subscriber
                                    // gets onCompleted without any onNext.
                                    sub.onCompleted();

                                } else {
                                    String error = getErrorMessage(responseString);
                                    Logger.e(logTAG, error);
                                    canGetMore = true;
                                    sub.onError(new RuntimeException(error));
                                }

                            } catch (IOException | JSONException e) {
                                Logger.e(e);
                                canGetMore = true;
                                sub.onError(e);
                            }

                        } else {

                            // Hands back the held list without a request when no pages remain or
                            // another load has already cleared the flag.
                            sub.onNext(postControllers);
                            sub.onCompleted();

                        }
                    }
                }
        ).distinctUntilChanged().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    public boolean canGetMore() {
        return canGetMore;
    }

    /**
     * Title, description and type come from the given controller. The image, when given, is sent
     * as a file part whose MIME type is image/ plus the extension from the file's URI, e.g.
     * photo.jpg gives image/jpg.
     */
    public Observable<Void> addPost(final PostController postController, final File image) {

        return Observable.create(
                new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(final Subscriber<? super Void> sub) {

                        String URL = WEBSITE_API + api_addPost;

                        Request request;
                        MultipartBody requestBody;
                        OkHttpClient client = new OkHttpClient();

                        MultipartBody.Builder builder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("user_id", UserController.getLoggedInUser().getUserID())
                                .addFormDataPart("token", UserController.getLoggedInUser().getToken())
                                .addFormDataPart("type_id", String.valueOf(postController.getPostType().getTypeId()))
                                .addFormDataPart("gps", "1,5")
                                .addFormDataPart("country_id", String.valueOf(model.getId()))
                                .addFormDataPart("title", postController.getTitle())
                                .addFormDataPart("description", postController.getDescription());

                        if (image != null) {
                            String fileExtenstion = MimeTypeMap.getFileExtensionFromUrl(image.toURI().toString());
                            builder.addFormDataPart("file0", image.getName(),
                                    RequestBody.create(MediaType.parse("image/" + fileExtenstion), image));
                        }

                        requestBody = builder.build();

                        request = new Request.Builder()
                                .url(URL)
                                .post(requestBody)
                                .build();

                        if (postControllers == null)
                            postControllers = new ArrayList<>();

                        try {

                            Call call = client.newCall(request);
                            Response response = call.execute();
                            final String responseString = response.body().string();
                            Logger.i(logTAG, "response is " + responseString);

                            if (isResponseSuccessful(responseString)) {

                                JSONObject resultJsonObject = getResultJSONObject(responseString);

                                // On success the post takes its server id, this country's id and
                                // the logged-in user's id, image and verification state, so the
                                // list can show it without reloading.
                                postController.setPostID(resultJsonObject.getString("post_id"));

                                Post post = (Post) postController.getModel();
                                post.setUser_id(UserController.getLoggedInUser().getUserID());
                                post.setUser_image(UserController.getLoggedInUser().getImageURL());
                                post.setId(getId());
                                if (image != null)
                                    post.setFile(image.getPath());
                                post.setUserVerified(UserController.getLoggedInUser().isVerified());
                                // Inserted at the front without touching index or canGetMore, so
                                // the paging offset does not count it.
                                postControllers.add(0, postController);

                                sub.onCompleted();

                            } else {
                                Logger.e(logTAG, getErrorMessage(responseString));
                                sub.onError(new RuntimeException(getErrorMessage(responseString)));
                            }

                        } catch (IOException | JSONException e) {
                            Logger.e(e);
                            sub.onError(e);
                        }
                    }
                }
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    public String getMainImageURL() {
        return ((Country)this.model).getMainImgUrl();
    }

    public void setMainImageURL(String mainImageURL) {
        ((Country)this.model).setMainImgUrl(mainImageURL);
    }

    /**
     * Returns 0 rather than failing before the first load or add creates the list.
     */
    public int getPostsListSize() {
        return (postControllers != null) ? postControllers.size() : 0;
    }

    public void setTitle(String text) {
        ((Country)this.model).setTitle(text);
    }

    public String getTitle() {
        return ((Country)this.model).getTitle();
    }

    public String getISOCode(){
        return ((Country)this.model).getIsoCode();
    }

    public void setISOCode(String isoCode){
        ((Country)this.model).setIsoCode(isoCode);
    }

    public List<PostController> getPostControllers() {
        return postControllers;
    }

    /**
     * Boolean.parseBoolean treats only "true", ignoring case, as deleted; null and any other text
     * keep the country.
     */
    public boolean isDeleted() {
        boolean result = false;

        String stringValue = ((Country)this.model).getDeleteStatus();
        // to avoid null values
        if (stringValue != null)
            result = Boolean.parseBoolean(stringValue);

        return result;
    }

    /**
     * Countries match by id; the argument is cast to CountryController before the base type check
     * runs, so it must be one.
     */
    @Override
    public boolean equals(Object obj) {

        boolean result = false;

        Country otherCountry = (Country) ((CountryController) obj).model;
        Country country = (Country) model;

        if (super.equals(obj))
            result = country.getId() == otherCountry.getId();

        return result;
    }
}
