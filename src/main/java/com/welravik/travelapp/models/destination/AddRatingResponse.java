/*
 * Gson target for the reply to adding a rating, shaped like the comment reply: responseCode at the
 * top, a responseMsg with status and statusReason, and a result holding the rating's id and value.
 * A missing key leaves its field null. Both nested classes are inner classes, so code that builds
 * a response without Gson needs an AddRatingResponse instance to create them.
 */
package com.welravik.travelapp.models.destination;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddRatingResponse {

    /**
     * Codes and statuses stay raw Strings, so checks against them compare text, not numbers.
     */
    @SerializedName("responseCode")
    @Expose
    private String responseCode;
    @SerializedName("responseMsg")
    @Expose
    private ResponseMsg responseMsg;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public ResponseMsg getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(ResponseMsg responseMsg) {
        this.responseMsg = responseMsg;
    }


    public class ResponseMsg {

        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("statusReason")
        @Expose
        private String statusReason;
        @SerializedName("result")
        @Expose
        private Result result;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatusReason() {
            return statusReason;
        }

        public void setStatusReason(String statusReason) {
            this.statusReason = statusReason;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

    }


    public class Result {

        @SerializedName("img_rating_id")
        @Expose
        private String imgRatingId;
        /**
         * The rating is kept as the String the server sent; callers convert it if they need a
         * number.
         */
        @SerializedName("rating")
        @Expose
        private String rating;

        public String getImgRatingId() {
            return imgRatingId;
        }

        public void setImgRatingId(String imgRatingId) {
            this.imgRatingId = imgRatingId;
        }

        public String getRating() {
            return rating;
        }

        public void setRating(String rating) {
            this.rating = rating;
        }

    }
}
