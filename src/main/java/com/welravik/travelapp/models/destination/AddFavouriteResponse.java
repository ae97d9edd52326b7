/*
 * Gson decodes the reply into a top-level responseCode and a nested ResponseMsg holding status and
 * statusReason, all kept as text.
 */
package com.welravik.travelapp.models.destination;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to add_image_fav, a toggle: statusReason tells whether the image was saved as favourite
 * or removed. Nothing of result is read.
 */
public class AddFavouriteResponse {

    @SerializedName("responseCode")
    @Expose
    private String responseCode;
    @SerializedName("responseMsg")
    @Expose
    private ResponseMsg responseMsg;

    public String getResponseCode() {
        return responseCode;
    }

    public ResponseMsg getResponseMsg() {
        return responseMsg;
    }


    public static class ResponseMsg {

        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("statusReason")
        @Expose
        private String statusReason;

        /**
         * Compare status with equals: it is a String, so == tests identity, not content, and a
         * missing key gives null.
         */
        public String getStatus() {
            return status;
        }

        public String getStatusReason() {
            return statusReason;
        }
    }
}
