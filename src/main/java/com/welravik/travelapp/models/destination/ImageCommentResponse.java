/*
 * Gson decodes the get_image envelope into ResponseMsg with a list of Result, each holding the
 * image's values plus a list of ImageComment. Reading the image means taking index 0, so a null or
 * empty list has to be checked first or get(0) throws. All values, ratings and flags included, are
 * strings.
 */
package com.welravik.travelapp.models.destination;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to get_image: result is an array whose first entry is the image with its comments.
 */
public class ImageCommentResponse {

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
     * myrating is the logged-in user's own rating and rating_status "true" once he has rated.
     * favourite_status is null while the image is not his favourite.
     */
    public static class Result {

        /**
         * Both myrating and ratingStatus are Strings, so test ratingStatus with "true".equals(...)
         * before relying on myrating.
         */
        @SerializedName("myrating")
        @Expose
        private String myrating;
        @SerializedName("rating")
        @Expose
        private String rating;
        @SerializedName("rating_status")
        @Expose
        private String ratingStatus;
        @SerializedName("description")
        @Expose
        private String description;
        /**
         * Text here while Post holds type_id as an int, so compare "3" with String.valueOf(3), not
         * with 3.
         */
        @SerializedName("type_id")
        @Expose
        private String typeId;
        @SerializedName("file")
        @Expose
        private String file;
        @SerializedName("user_image")
        @Expose
        private String userImage;
        /**
         * A String, so test it with "true".equals(...).
         */
        @SerializedName("user_verified")
        @Expose
        private String userVerified;
        @SerializedName("favourite_status")
        @Expose
        private String favouriteStatus;
        /**
         * A missing key leaves this null rather than empty, so guard before iterating.
         */
        @SerializedName("image_comment")
        @Expose
        private List<ImageComment> imageComment;

        public String getMyrating() {
            return myrating;
        }

        public String getRating() {
            return rating;
        }

        public String getRatingStatus() {
            return ratingStatus;
        }

        public String getDescription() {
            return description;
        }

        public String getTypeId() {
            return typeId;
        }

        public String getFile() {
            return file;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getUserVerified() {
            return userVerified;
        }

        /**
         * Test the result with != null rather than by the content of the text.
         */
        public String getFavouriteStatus() {
            return favouriteStatus;
        }

        public List<ImageComment> getImageComment() {
            return imageComment;
        }
    }


    /**
     * Maps only the text and the author's image and verified flag; any other keys of a comment
     * entry are dropped by Gson.
     */
    public static class ImageComment {

        @SerializedName("comment")
        @Expose
        private String comment;
        @SerializedName("user_image")
        @Expose
        private String userImage;
        @SerializedName("user_verified")
        @Expose
        private String userVerified;

        public String getComment() {
            return comment;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getUserVerified() {
            return userVerified;
        }
    }
}
