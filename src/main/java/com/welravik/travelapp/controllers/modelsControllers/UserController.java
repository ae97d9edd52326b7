/*
 * Wraps one User model with calls to the travel backend for a user's profile, password and visited
 * countries, and keeps one static instance for the signed-in user. init builds that instance once
 * from the cached login data, and getLoggedInUser supplies its user id and token to every request.
 * Each network method returns a cold RxJava Observable: the HTTP call runs on a new thread for
 * each subscription, and completion or error is delivered on the Android main thread. On success,
 * responses update the shared model, and a profile update also rewrites the cached login record.
 * signOut clears both the static instance and the cache.
 */
package com.welravik.travelapp.controllers.modelsControllers;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.User;
import com.welravik.travelapp.models.login_registeration.LoginResponse;
import com.welravik.travelapp.views.activities.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import rx.schedulers.Schedulers;

public class UserController extends BaseController<User> {

    /**
     * Local list of country codes. It is rebuilt from the model's comma-separated string by
     * getVisitedCountries, edited by add/remove, and sent as "visited_country" by updateProfile.
     */
    private List<String> countriesVisited;

    /**
     * Single signed-in instance. It is set only by init, cleared by signOut, and read by every
     * request for credentials, so init must run before any request is subscribed.
     */
    private static UserController loggedInUser;

    private static final String api_updateUser = "update_user";

    private static final String api_updatePassword = "change_password";

    private static final String api_getProfile = "get_user";

    private static final String api_getUsers = "get_users";

    /**
     * @param activity App Context
     */
    public UserController(Context activity) {
        super(activity);
    }

    /**
     * Method returns the logged in user object
     *
     * @return UserController object of the logged in user
     */
    public static UserController getLoggedInUser() {
        // Fails fast with a RuntimeException instead of returning null, so callers that run before
        // init, or after signOut, fail here and not at a later property access.
        if (loggedInUser == null)
            throw new RuntimeException("Please initiate the user controller first");
        return loggedInUser;
    }

    /**
     * Method used to initiate the logged in user.
     *
     * @param context Context
     */
    public static void init(Context context) {
        // Only the first call has effect, and later calls keep the existing instance even if the
        // cache has changed. If the cache holds no login info, the instance is still created but
        // setModel is never called.
        if (loggedInUser == null) {
            loggedInUser = new UserController(context);
            User user = new User();
            if (CashManager.getInstance().getUserInfo() != null) {
                String token = CashManager.getInstance().getUserInfo().getToken();
                user.setToken(token);
                String name = CashManager.getInstance().getUserInfo().getName();
                user.setName(name);
                String userId = CashManager.getInstance().getUserInfo().getUserId();
                user.setUserId(userId);
                String email = CashManager.getInstance().getUserInfo().getEmail();
                user.setEmail(email);
                String img = CashManager.getInstance().getUserInfo().getImage();
                user.setImage(img);
                String userName = CashManager.getInstance().getUserInfo().getUserName();
                user.setUserName(userName);
                // Only token, name, id, email, image and user name are copied from the cache.
                // Fields such as description or counts stay at their defaults until
                // requestUserData replaces the model.
                loggedInUser.setModel(user);
            }
        }
    }


    //===================================================================================
    //=====================        All getters for the objects       ====================
    //===================================================================================

    public String getName() {
        // Returns the model's title value.
        return model.getTitle();
    }

    public String getToken() {
        return model.getToken();
    }

    public String getUserID() {
        return model.getUserId();
    }

    public String getEmail() {
        return model.getEmail();
    }

    public String getDescription() {
        return model.getDescription();
    }

    public boolean isVerified() {
        return model.isVerified();
    }

    public String getImageURL() {
        return model.getImage();
    }

    public int getTotalFavorite() {
        return model.getTotalFavourite();
    }

    public int getTotalPosts() {
        return model.getTotalPost();
    }

    public String getUserName() {
        return model.getUserName();
    }

    /**
     * Method used to add new visited country to the list
     *
     * @param isoCode String ISO_CODE2 of the country
     */
    public void addVisitedCountry(String isoCode) {
        // Creates an empty list only when neither the local list nor the model has any countries.
        // When the model has a value, getVisitedCountries has already filled countriesVisited as a
        // side effect of this check.
        if (countriesVisited == null && getVisitedCountries() == null) {
            countriesVisited = new ArrayList<>();
        }
        // Skips duplicates, so adding "FR" twice leaves a single "FR" in the list.
        if (!countriesVisited.contains(isoCode))
            countriesVisited.add(isoCode);
    }

    /**
     * Method used to remove the provided ISO code from the list
     *
     * @param isoCode String ISO_CODE of the country to be removed
     * @return true if the country was removed successfully, false otherwise
     */
    public boolean removeVisitedCoutnry(String isoCode) {
        // Edits only the local list; the server sees the change only when updateProfile next sends
        // the list. Returns false when the list was never created, or when the code is absent from
        // it.
        if (countriesVisited != null) {
            return countriesVisited.remove(isoCode);
        }
        return false;
    }

    /**
     * Method returns the list of visited countries of the loggedIn user
     * @return list of countries ISO codes
     */
    public List<String> getVisitedCountries() {
        // Every call replaces the local list with a fresh copy parsed from the model, so "FR,DE"
        // becomes ["FR","DE"]. The split result is wrapped in a new ArrayList because
        // Arrays.asList returns a fixed-size list that cannot be added to or removed from. If the
        // model has no value, the existing local list is returned, which may be null.
        if (model.getVisited_country() != null) {
            List<String> tempList = Arrays.asList(model.getVisited_country().split(","));
            countriesVisited = new ArrayList<>(tempList);
        }
        return countriesVisited;
    }

    /**
     * Method used to update the user profile info and all new parameters
     *
     * @param name        name of the user
     * @param userName    user_name of the user
     * @param email       user email
     * @param description user description
     * @param image       upload user profile image
     * @return Observable containing no return
     */
    public Observable<Void> updateProfile(final String name, final String userName,
                                          final String email, final String description, final File image) {
        // Nothing is sent until the Observable is subscribed, and each subscription sends a new
        // request.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                String url = "https://travel-api.example/travel/public/index.php/" + api_updateUser;

                // Credentials come from the static signed-in instance, not from this controller's
                // model, so this also works on a controller created for another user.
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", getLoggedInUser().getUserID())
                        .addFormDataPart("token", getLoggedInUser().getToken());

                // Null or empty arguments fall back to the current model values, so only changed
                // fields need to be passed.
                if (name != null && name.length() > 0) {
                    builder.addFormDataPart("name", name);
                } else {
                    builder.addFormDataPart("name", model.getName());
                }

                if (userName != null && userName.length() > 0) {
                    builder.addFormDataPart("username", userName);
                } else {
                    builder.addFormDataPart("username", model.getUserName());
                }


                if (email != null && email.length() > 0) {
                    builder.addFormDataPart("email", email);
                } else {
                    builder.addFormDataPart("email", model.getEmail());
                }

                // Unlike the other fields, description is left out entirely when both the argument
                // and the model value are null or empty.
                if (description != null && description.length() > 0) {
                    builder.addFormDataPart("description", description);
                } else if (model.getDescription() != null) {
                    builder.addFormDataPart("description", model.getDescription());
                }

                // The MIME type is built from the file's extension, so "avatar.png" is sent as
                // "image/png". A missing file is silently skipped rather than failing the request.
                if (image != null && image.exists()) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(image.toURI().toString());
                    builder.addFormDataPart("image", image.getName(),
                            RequestBody.create(MediaType.parse("image/" + extension), image));
                }

                // Sends the local list joined by commas, so ["FR","DE"] becomes "FR,DE". An empty
                // or null list omits the field, so all countries cannot be cleared this way.
                if (countriesVisited != null && countriesVisited.size() > 0) {
                    builder.addFormDataPart("visited_country", TextUtils.join(",", countriesVisited));
                }

                Request request = new Request.Builder()
                        .url(url)
                        .post(builder.build())
                        .build();
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    Logger.i(logTAG, "response is " + responseString);
                    // Success or failure is judged from the response body by the base class, not
                    // from the HTTP status.
                    if (isResponseSuccessful(responseString)) {
                        JSONObject resultJSONObject = getResultJSONObject(responseString);
                        // The model is changed one field at a time. If a key is missing, getString
                        // throws a JSONException after the earlier fields were already set, and
                        // the subscriber then gets onError.
                        model.setName(resultJSONObject.getString("name"));
                        model.setUserName(resultJSONObject.getString("username"));
                        model.setEmail(resultJSONObject.getString("email"));
                        model.setRole(resultJSONObject.getString("role"));
                        model.setDescription(resultJSONObject.getString("description"));
                        model.setImage(resultJSONObject.getString("image"));
                        // The cache is refreshed before onCompleted, so observers reading the
                        // cache on completion see the new values.
                        updateCachedData();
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
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Method used to update the cashed data with the new updated values of the user
     */
    private void updateCachedData() {
        // Only name, email, image and user name are copied into the cached login result; role and
        // description stay only in the model. The object is then saved under
        // LoginActivity.SHARED_TEXT, which is the same record init reads on the next start.
        LoginResponse.Result result = CashManager.getInstance().getUserInfo();
        if (result != null) {
            result.setName(getName());
            result.setEmail(getEmail());
            result.setImage(getImageURL());
            result.setUserName(getUserName());
        }
        CashManager.getInstance().saveObject(result, LoginActivity.SHARED_TEXT);
    }

    /**
     * Method used to update password for user
     *
     * @param newPassword String new password
     * @param oldPassword String old password
     * @return Observable containing no return
     */
    public Observable<Void> updatePassword(final String newPassword, final String oldPassword) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                String url = "https://travel-api.example/travel/public/index.php/" + api_updatePassword;
                // Both passwords are sent as plain form fields. The server, not this code, checks
                // the old password.
                RequestBody formBody = new FormBody.Builder()
                        .add("user_id", getLoggedInUser().getUserID())
                        .add("token", getLoggedInUser().getToken())
                        .add("new_password", newPassword)
                        .add("old_password", oldPassword)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    Logger.i(logTAG, "response is " + responseString);
                    if (isResponseSuccessful(responseString)) {
                        JSONObject resultJSONObject = getResultJSONObject(responseString);
                        // On success, only the user id returned by the server is written to the
                        // model; the token and other fields are left as they were.
                        model.setUserId(resultJSONObject.getString("user_id"));
                        sub.onCompleted();
                    } else {
                        Logger.e(logTAG, getErrorMessage(responseString));
                        // getErrorMessage is called twice on the same body, once for the log and
                        // once for the exception message.
                        sub.onError(new RuntimeException(getErrorMessage(responseString)));
                    }
                } catch (IOException | JSONException e) {
                    Logger.e(e);
                    sub.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Method to send the request to get all new user data
     *
     * @return Observable containing no result
     */
    public Observable<Void> requestUserData() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                String url = "https://travel-api.example/travel/public/index.php/" + api_getProfile;
                RequestBody formBody = new FormBody.Builder()
                        .add("user_id", getLoggedInUser().getUserID())
                        .add("token", getLoggedInUser().getToken())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    Logger.i(logTAG, "response is " + responseString);
                    // Gson replaces the whole model with a new User object built from the first
                    // array element. References to the old model object therefore do not see the
                    // new values, and the local countries list changes only on the next
                    // getVisitedCountries call.
                    if (isResponseSuccessful(responseString)) {
                        Gson gson = new Gson();
                        JSONArray resultJsonArray = getResultJSONArray(responseString);
                        // An empty result array still completes normally and leaves the model
                        // unchanged.
                        if (resultJsonArray.length() > 0) {
                            JSONObject userJSON = resultJsonArray.getJSONObject(0);
                            model = gson.fromJson(userJSON.toString(), User.class);
                        }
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
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Method to sign the user out and destroy his/her loggedIn info
     *
     * @return Observable containing no result
     */
    public static Observable<Void> signOut() {
        // Clearing the static field makes later getLoggedInUser calls throw until init runs again.
        // Controllers already created keep their own models.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                loggedInUser = null;
                // Removing the cached user as well means init starts with an empty model after the
                // next sign-in, not the old data.
                CashManager.getInstance().removeUser();
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Method used to get the user info
     *
     * @param id user id
     * @return Observable containing no result
     */
    public Observable<Void> requestUsersData(final String id) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> sub) {
                String url = "https://travel-api.example/travel/public/index.php/" + api_getUsers;
                // The id of the user being fetched goes in "users_id", while "user_id" and "token"
                // identify the signed-in caller.
                RequestBody formBody = new FormBody.Builder()
                        .add("user_id", getLoggedInUser().getUserID())
                        .add("token", getLoggedInUser().getToken())
                        .add("users_id", id)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    Logger.i(logTAG, "response is " + responseString);
                    if (isResponseSuccessful(responseString)) {
                        Gson gson = new Gson();
                        JSONArray resultJsonArray = getResultJSONArray(responseString);
                        // Like requestUserData, this replaces this controller's model with the
                        // first returned user. Used on a non-signed-in controller, it loads
                        // another user's profile without touching the signed-in instance.
                        if (resultJsonArray.length() > 0) {
                            JSONObject userJSON = resultJsonArray.getJSONObject(0);
                            model = gson.fromJson(userJSON.toString(), User.class);
                        }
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
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }
}
