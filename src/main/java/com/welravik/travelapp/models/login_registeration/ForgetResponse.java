/*
 * Gson decodes the reply into a top-level responseCode and a nested ResponseMsg with status and
 * statusReason. ResponseMsg maps no result key, so anything sent under it is dropped.
 */
package com.welravik.travelapp.models.login_registeration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to reset_password and reset_password_verification: only status and statusReason
 * are read.
 */
public class ForgetResponse {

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

        /**
         * A String, so compare it with equals, not ==; a missing key gives null.
         */
        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("statusReason")
        @Expose
        private String statusReason;

        public String getStatus() {
            return status;
        }

        public String getStatusReason() {
            return statusReason;
        }
    }
}
