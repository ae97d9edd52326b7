/*
 * Gson decodes the get_type envelope into ResponseMsg with a list of Result, each pairing a
 * type_id with an icon image. It maps the same reply as Post.PostTypes but skips type_name and
 * keeps type_id as text.
 */
package com.welravik.travelapp.models.mytravel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to get_type as PhotoCommentFragment reads it: one icon per travel type.
 */
public class TypeResponse {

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
         * A missing key leaves this null rather than empty, so check it before building the icon
         * list.
         */
        @SerializedName("result")
        @Expose
        private List<Result> result;

        public String getStatus() {
            return status;
        }

        public String getStatusReason() {
            return statusReason;
        }

        public List<Result> getResult() {
            return result;
        }
    }


    /**
     * type_id is kept as text: it is sent back as the upload's type_id.
     */
    public static class Result {

        @SerializedName("type_id")
        @Expose
        private String typeId;
        @SerializedName("image")
        @Expose
        private String image;

        /**
         * Returns the text as sent, e.g. "2", so it can go back into the upload without
         * conversion.
         */
        public String getTypeId() {
            return typeId;
        }

        public String getImage() {
            return image;
        }
    }
}
