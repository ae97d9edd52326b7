/*
 * Base for the model controllers: it holds the Android context and one model, and parses the
 * server's JSON envelope. In that envelope a top-level responseCode string marks success, and a
 * responseMsg object carries either result or statusReason. Subclasses post to the API base, call
 * isResponseSuccessful first, then read the payload with getResultJSONObject or
 * getResultJSONArray, or fall back to getErrorMessage. The model must be set through setModel
 * before getId, setId or any subclass accessor runs, since they all dereference it.
 */
package com.welravik.travelapp.controllers.modelsControllers;

import android.content.Context;

import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseController<T extends Model> {

    protected final String WEBSITE_API = "https://api.example/travel/public/index.php/";
    protected final Context context;

    public static final String noInternet = "no internet";

    protected final String logTAG = getClass().getSimpleName();
    public static final String verificationFailed = "Token verification failed";

    /**
     * Kept as plain Model; subclasses cast it to their own model class, so a model of another
     * class makes their accessors throw ClassCastException.
     */
    protected Model model;

    public BaseController(Context context) {
        this.context = context;
    }

    protected void setModel(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    public int getId() {
        return model.getId();
    }

    public void setId(int id) {
        this.model.setId(id);
    }

    /**
     * Returns responseMsg.result as an object, or null when the text is not JSON or either key is
     * missing or has another type; the failure is only printed.
     */
    protected JSONObject getResultJSONObject(String responseString) {
        JSONObject object = null;

        try {

            JSONObject responseObject = new JSONObject(responseString);
            JSONObject responseMsgObject = responseObject.getJSONObject("responseMsg");
            object = responseMsgObject.getJSONObject("result");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    protected JSONArray getResultJSONArray(String responseString) {
        JSONArray jsonArray = null;

        try {

            JSONObject responseObject = new JSONObject(responseString);
            JSONObject responseMsgObject = responseObject.getJSONObject("responseMsg");
            jsonArray = responseMsgObject.getJSONArray("result");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Success is judged on the body's responseCode, not the HTTP status: 200, 201, 204 and 300
     * pass, and anything else, a missing field or unparseable text gives false.
     */
    protected boolean isResponseSuccessful(String responseString) {
        boolean result = false;

        try {
            JSONObject root = new JSONObject(responseString);
            String responseCode = root.getString("responseCode");

            if (responseCode.equalsIgnoreCase("200") || responseCode.equalsIgnoreCase("201") || responseCode.equalsIgnoreCase("204") || responseCode.equalsIgnoreCase("300"))
                result = true;


        } catch (JSONException e) {
            Logger.e(e);
        }

        return result;
    }

    /**
     * Returns responseMsg.statusReason, or the fixed fallback text when the input is null, not
     * JSON, or lacks that field.
     */
    protected String getErrorMessage(String responseString) {
        String errorMessage = "Failed Internally to read the error";
        JSONObject jsonObject;

        // for case of no internet and null responseString in the other
        if (responseString != null) {
            try {
                jsonObject = new JSONObject(responseString);
                jsonObject = jsonObject.getJSONObject("responseMsg");
                errorMessage = jsonObject.getString("statusReason");
            } catch (JSONException e) {
                Logger.e(e);
            }
        }
        return errorMessage;
    }

    /**
     * Any BaseController counts as equal here; CommentController and CountryController call this
     * as a type check and then compare ids.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BaseController;
    }
}
