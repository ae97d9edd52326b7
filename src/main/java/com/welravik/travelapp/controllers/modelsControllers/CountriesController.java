/*
 * Loads the country list for selection. loadCountries posts to the country endpoint and turns each
 * result entry into a CountryController through Gson. It drops entries marked deleted and puts a
 * synthetic "all" entry first. The list is rebuilt on every subscription and kept in a field, and
 * it is delivered once on the main thread after the request has run on a new thread.
 */
package com.welravik.travelapp.controllers.modelsControllers;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.Country;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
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

public class CountriesController extends BaseController<Country> {

    private List<CountryController> countriesControllers;

    /**
     * Id of the synthetic "all" entry; CountryController.loadPosts sends a country_id only for ids
     * above zero, so this entry fetches posts of every country.
     */
    public final static int id_countryAll = -1;

    public CountriesController(Context context) {
        super(context);
    }

    public Observable<List<CountryController>> loadCountries() {
        return Observable.create(
                new Observable.OnSubscribe<List<CountryController>>() {
                    @Override
                    public void call(final Subscriber<? super List<CountryController>> sub) {

                        String URL = WEBSITE_API + "get_country";

                        // Reset on each subscription, so repeated loads never add the same entries
                        // twice.
                        countriesControllers = new ArrayList<>();

                        RequestBody requestBody = new FormBody.Builder()
                                .add("test", "")
                                .build();

                        Request request = new Request.Builder()
                                .url(URL)
                                .post(requestBody)
                                .build();

                        Logger.i(logTAG, URL);
                        try {
                            OkHttpClient client = new OkHttpClient();
                            Call call = client.newCall(request);

                            Response response = call.execute();
                            String responseString = response.body().string();

                            Logger.i(logTAG, "response is " + responseString);

                            // Unlike the other controllers, success here is the HTTP status (2xx),
                            // not the body's responseCode; a 2xx body without responseMsg.result
                            // throws JSONException and ends in onError.
                            if (response.isSuccessful()) {

                                JSONObject responseJO = new JSONObject(responseString);
                                JSONObject responseMsgJO = responseJO.getJSONObject("responseMsg");
                                JSONArray array = responseMsgJO.getJSONArray("result");
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject jsonCountry = array.getJSONObject(j);

                                    Gson gson = new Gson();
                                    CountryController countryController = new CountryController(context);
                                    Country country = gson.fromJson(jsonCountry.toString(), Country.class);
                                    countryController.setModel(country);

                                    // isDeleted parses deleteStatus, so only the text "true"
                                    // removes a country; null or other values keep it.
                                    if(!countryController.isDeleted())
                                        countriesControllers.add(countryController);
                                }

                                // add all item to the begining
                                CountryController cuntroller = new CountryController(context);
                                // The "all" entry is inserted at index 0 after filtering, so it is
                                // always first, even when the server returns no countries; its
                                // title comes from a string resource and its image points at a
                                // drawable of the app package.
                                Country country = new Country();
                                country.setId(id_countryAll);
                                country.setTitle(context.getString(R.string.all));
                                country.setMainImgUrl(Uri.parse("android.resource://com.welravik.travelapp/drawable/ic_all").toString());
                                cuntroller.setModel(country);
                                countriesControllers.add(0, cuntroller);

                                sub.onNext(countriesControllers);
                                sub.onCompleted();

                            } else {
                                Logger.e(logTAG, "responseString = null or there were no connection");
                                sub.onError(new RuntimeException("there were an error in response"));
                            }

                        } catch (IOException | JSONException e) {
                            Logger.e(e);
                            sub.onError(e);
                        }
                    }
                }
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }


    public String getMainImgUrl() {
        return ((Country)this.model).getMainImgUrl();
    }

    public void setMainImgUrl(String imageUrl) {
        ((Country)this.model).setMainImgUrl(imageUrl);
    }
}
