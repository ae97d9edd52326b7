/*
 * Gson decodes the envelope four levels down: ResponseMsg, then a Result object wrapping
 * image_list, then each ImageList wrapping a list of ImageDetail, each with its own list of
 * ImageComment. A full walk is getResponseMsg().getResult().getImageList(), then getImageDetails()
 * on every entry, then getImageComment() on every detail, with a null check at each step since
 * absent keys leave fields null. ImageDetail and ImageComment also carry unmapped local paths,
 * filled by setters once the files are on the device.
 */
package com.welravik.travelapp.models.destination;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to offline_api: everything shared for one city, saved by DataBaseHandler for offline use.
 * result holds image_list, each entry of which holds image_details.
 */
public class OfflineResponse {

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
         * An object, not an array, so a reply that sends an array under result makes Gson throw
         * JsonSyntaxException.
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


    public static class ImageList {

        /**
         * Details are grouped per entry, so the total is a sum: entries with 3 and 1 details give
         * 4 images to store.
         */
        @SerializedName("image_details")
        @Expose
        private List<ImageDetail> imageDetails;

        public List<ImageDetail> getImageDetails() {
            return imageDetails;
        }
    }


    /**
     * One shared image or video with its comments. userImagePath and filePaths are local: the
     * downloaded avatar and media files, stored with the detail by DataBaseHandler.
     */
    public static class ImageDetail {

        @SerializedName("image_id")
        @Expose
        private String imageId;
        /**
         * Kept as text, like AllCitiesResponse.Result's id, so match the two with equals.
         */
        @SerializedName("city_id")
        @Expose
        private String cityId;
        @SerializedName("file")
        @Expose
        private String file;
        @SerializedName("gps")
        @Expose
        private String gps;
        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("type_id")
        @Expose
        private String typeId;
        @SerializedName("rating")
        @Expose
        private String rating;
        @SerializedName("myrating")
        @Expose
        private String myrating;
        /**
         * The key is my_rating_status here but rating_status in ImageCommentResponse, so code
         * handling both replies must read each through its own getter.
         */
        @SerializedName("my_rating_status")
        @Expose
        private String myRatingStatus;
        /**
         * Kept as the raw text; as with every field here, a missing key leaves it null.
         */
        @SerializedName("favourite_status")
        @Expose
        private String favouriteStatus;
        @SerializedName("user_image")
        @Expose
        private String userImage;
        @SerializedName("user_verified")
        @Expose
        private String userVerified;
        @SerializedName("image_comment")
        @Expose
        private List<ImageComment> imageComment;
        /**
         * Unannotated, so a Gson limited to exposed fields leaves it null; it is filled only
         * through setUserImagePath.
         */
        private String userImagePath;
        /**
         * file is one String while this is a list, so one detail can map to several local files;
         * null until setFilePaths is called.
         */
        private List<String> filePaths;

        public String getImageId() {
            return imageId;
        }

        public String getCityId() {
            return cityId;
        }

        public String getFile() {
            return file;
        }

        public String getGps() {
            return gps;
        }

        public String getDescription() {
            return description;
        }

        public String getTypeId() {
            return typeId;
        }

        public String getRating() {
            return rating;
        }

        public String getMyrating() {
            return myrating;
        }

        public String getMyRatingStatus() {
            return myRatingStatus;
        }

        public String getFavouriteStatus() {
            return favouriteStatus;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getUserVerified() {
            return userVerified;
        }

        public List<ImageComment> getImageComment() {
            return imageComment;
        }

        public String getUserImagePath() {
            return userImagePath;
        }

        public void setUserImagePath(String userImagePath) {
            this.userImagePath = userImagePath;
        }

        public List<String> getFilePaths() {
            return filePaths;
        }

        /**
         * Keeps the list passed in, not a copy, so later changes to that list show through
         * getFilePaths.
         */
        public void setFilePaths(List<String> filePaths) {
            this.filePaths = filePaths;
        }
    }


    /**
     * userImagePath is local: the downloaded avatar of the comment's author.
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
        /**
         * Like userImagePath on ImageDetail it has no annotations and is filled only through its
         * setter; this class is separate from ImageCommentResponse.ImageComment, so moving data
         * between them means copying each field.
         */
        private String userImagePath;

        public String getComment() {
            return comment;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getUserVerified() {
            return userVerified;
        }

        public String getUserImagePath() {
            return userImagePath;
        }

        public void setUserImagePath(String userImagePath) {
            this.userImagePath = userImagePath;
        }
    }
}
