/*
 * Gson target for the reply to adding a comment, three levels deep: a top-level responseCode, a
 * responseMsg with status and statusReason, and inside it a result carrying the new comment's id.
 * Callers walk getResponseMsg, then getResult, then getImgCommentId, and any level is null when
 * its key is missing from the JSON.
 */
package com.welravik.travelapp.models.destination;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddCommentResponse {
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


    /**
     * Non-static inner class, so building one by hand needs an enclosing AddCommentResponse;
     * Result below is static and does not.
     */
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


    public static class Result {

        @SerializedName("img_comment_id")
        @Expose
        private String imgCommentId;

        public String getImgCommentId() {
            return imgCommentId;
        }

        public void setImgCommentId(String imgCommentId) {
            this.imgCommentId = imgCommentId;
        }

    }
}
