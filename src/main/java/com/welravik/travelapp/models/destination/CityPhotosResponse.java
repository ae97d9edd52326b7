/*
 * Gson decodes the envelope three levels deep: ResponseMsg, then a Result object, then the list of
 * ImageList entries, reached as getResponseMsg().getResult().getImageList(). Any level is null
 * when its key is missing, so each step needs a check. Every value of an entry, rating and flags
 * included, is kept as text.
 */
package com.welravik.travelapp.models.destination;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to city_explore, get_my_image and get_my_fav_image: result holds image_list.
 */
public class CityPhotosResponse {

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
         * An object here, not an array as in AllCitiesResponse, so a reply that sends an array
         * under result makes Gson throw JsonSyntaxException.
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

        @SerializedName("image_list")
        @Expose
        private List<ImageList> imageList;

        public List<ImageList> getImageList() {
            return imageList;
        }
    }


    /**
     * One shared post of a city. file holds one or more media URLs joined by "," (see
     * MyController.getImagesFromFile); user_image is relative to the image host and user_verified
     * is "true" or "false". description is the traveller's comment, which the photo map searches.
     */
    public static class ImageList {

        @SerializedName("image_id")
        @Expose
        private String imageId;
        @SerializedName("file")
        @Expose
        private String file;
        /**
         * Text such as "4.5"; parse it before doing arithmetic, and expect null when the key is
         * missing.
         */
        @SerializedName("rating")
        @Expose
        private String rating;
        @SerializedName("user_id")
        @Expose
        private String userId;
        @SerializedName("user_image")
        @Expose
        private String userImage;
        /**
         * A String here but a boolean on Post for the same key, so test it with
         * "true".equals(...).
         */
        @SerializedName("user_verified")
        @Expose
        private String userVerified;
        @SerializedName("gps")
        @Expose
        private String gps;
        @SerializedName("description")
        @Expose
        private String description;

        public String getImageId() {
            return imageId;
        }

        public String getFile() {
            return file;
        }

        /**
         * The only setter on ImageList, so file is the one value that can be rewritten after
         * decoding.
         */
        public void setFile(String file) {
            this.file = file;
        }

        public String getRating() {
            return rating;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getUserVerified() {
            return userVerified;
        }

        public String getGps() {
            return gps;
        }

        /**
         * Returns the text as sent, or null when the key is missing, so a search over it needs a
         * null check.
         */
        public String getDescription() {
            return description;
        }
    }
}
