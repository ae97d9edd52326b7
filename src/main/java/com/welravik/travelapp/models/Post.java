/*
 * Post adds a question's own keys to the Model fields and stores the title itself, so getTitle and
 * setTitle read and write that field, not Model's name. Nested PostTypes maps the type list, and
 * its typeId holds the same type_id value a Post carries. Gson fills both, and the setters let
 * code build or adjust a Post by hand.
 */
package com.welravik.travelapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A question as get_all_post and get_post send it. user_id and description come from Model.
 * time_stamp is "yyyy-MM-dd HH:mm:ss".
 */
public class Post extends Model {

    /**
     * Kept as text and separate from Model's int id, which maps the key "id".
     */
    @SerializedName("post_id")
    @Expose
    private String postID;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("type_id")
    @Expose
    private int typeId;
    @SerializedName("total_comment")
    @Expose
    private int totalComment;
    @SerializedName("user_image")
    @Expose
    private String userImage;
    @SerializedName("user_verified")
    @Expose
    private boolean userVerified;
    /**
     * No setter, so solved changes only through decoding; a missing key reads as false.
     */
    @SerializedName("solved")
    @Expose
    private boolean solved;
    /**
     * Kept as the raw string; parsing it into a date is up to the caller.
     */
    @SerializedName("time_stamp")
    @Expose
    private String timeStamp;
    @SerializedName("file")
    @Expose
    private String file;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPostID() {
        return postID;
    }

    public void setPostID(String postID) {
        this.postID = postID;
    }

    /**
     * Returns the same typeId that setTypeId writes; 0 when type_id was absent.
     */
    public int getType_id() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getTotalComment() {
        return totalComment;
    }

    public void setTotalComment(int totalComment) {
        this.totalComment = totalComment;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUser_image(String userImage) {
        this.userImage = userImage;
    }

    public boolean isUserVerified() {
        return userVerified;
    }

    public void setUserVerified(boolean userVerified) {
        this.userVerified = userVerified;
    }

    public boolean isSolved() {
        return solved;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * userId is private to Model, so this forwards to setUserId.
     */
    public void setUser_id(String userId) {
        setUserId(userId);
    }

    public void setFile(String file) {
        this.file = file;
    }


    /**
     * A post type as get_type sends it: type_id, type_name and the icon URL in image. Static, so
     * PostController can build the "All" entry (id -1) with new.
     */
    public static class PostTypes {

        @SerializedName("type_id")
        @Expose
        private int typeId;
        @SerializedName("type_name")
        @Expose
        private String typeName;
        @SerializedName("image")
        @Expose
        private String image;

        public int getTypeId() {
            return typeId;
        }

        public void setTypeId(int typeId) {
            this.typeId = typeId;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        /**
         * There is no setter, so a PostTypes made with new keeps image null.
         */
        public String getImage() {
            return image;
        }
    }
}
