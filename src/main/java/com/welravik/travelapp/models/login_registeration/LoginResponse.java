/*
 * Gson decodes the login reply into the usual envelope, and Result carries the user's id, token,
 * name, username, email and image. Result repeats keys that Model also maps but is a separate
 * class, so turning it into a Model means copying each field across, and Model keys such as id or
 * role are not filled from it.
 */
package com.welravik.travelapp.models.login_registeration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to login. Its Result is what CashManager keeps as the stored user.
 */
public class LoginResponse {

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
         * A missing key leaves result null, so check it, along with status, before reading the
         * token.
         */
        @SerializedName("result")
        @Expose
        private Result result;

        public String getStatus() {
            return status;
        }

        public String getStatusReason() {
            return statusReason;
        }

        public Result getResult() {
            return result;
        }
    }


    public static class Result {

        @SerializedName("user_id")
        @Expose
        private String userId;
        /**
         * No setter: user_id and token change only by decoding a new reply.
         */
        @SerializedName("token")
        @Expose
        private String token;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("username")
        @Expose
        private String userName;
        @SerializedName("email")
        @Expose
        private String email;
        @SerializedName("image")
        @Expose
        private String image;

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public String getName() {
            return name;
        }

        /**
         * Changing these four values alters only this object; nothing here contacts the server.
         */
        public void setName(String name) {
            this.name = name;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }
}
