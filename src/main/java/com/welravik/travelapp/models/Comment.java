/*
 * Gson model of one comment, adding its own fields to what Model holds. Each accessor reads or
 * writes a single field, and two pairs are aliases: a write through either name for the comment
 * text or for the user id shows through the other.
 */
package com.welravik.travelapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One answer in the comment array of get_post. user_id and username come from Model, and the title
 * is the comment text. media_gps is "lat,lng".
 */
public class Comment extends Model {

    /**
     * Ids arrive as strings and stay strings; no number parsing is done here.
     */
    @SerializedName("comment_id")
    @Expose
    private String commentID;
    @SerializedName("comment")
    @Expose
    private String commentText;
    @SerializedName("post_id")
    @Expose
    private String postID;
    @SerializedName("user_image")
    @Expose
    private String userImage;
    /**
     * Kept as the raw string from the reply; this class gives it no meaning.
     */
    @SerializedName("user_verified")
    @Expose
    private String userVerified;
    /**
     * The vote count stays a String as received.
     */
    @SerializedName("rating")
    @Expose
    private String rating;
    /**
     * True once the logged-in user has voted on this comment.
     */
    @SerializedName("rating_status")
    @Expose
    private boolean ratingStatus;
    @SerializedName("media_type")
    @Expose
    private String mediaType;
    @SerializedName("media_url")
    @Expose
    private String mediaURL;
    @SerializedName("media_gps")
    @Expose
    private String mediaGPS;

    /**
     * Returns the same field as getCommentText, so setTitle and setCommentText overwrite each
     * other.
     */
    public String getTitle() {
        return commentText;
    }

    public void setTitle(String title) {
        this.commentText = title;
    }

    public String getCommentID() {
        return commentID;
    }

    public void setCommentID(String commentID) {
        this.commentID = commentID;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public String getPostID() {
        return postID;
    }

    public void setPostID(String postID) {
        this.postID = postID;
    }

    /**
     * Delegates to Model's getUserId, so the value Gson put into Model's user_id field is what
     * comes back; this class has no user id field of its own.
     */
    public String getUserID() {
        return getUserId();
    }

    public void setUserID(String userID) {
        setUserId(userID);
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserVerified() {
        return userVerified;
    }

    public void setUserVerified(String userVerified) {
        this.userVerified = userVerified;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    /**
     * Named without get or is, so bean tools will not find it, while Gson reads the field directly
     * and is unaffected.
     */
    public boolean ratingStatus() {
        return ratingStatus;
    }

    public void setRatingStatus(boolean ratingStatus) {
        this.ratingStatus = ratingStatus;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public String getMediaGPS() {
        return mediaGPS;
    }

    public void setMediaGPS(String mediaGPS) {
        this.mediaGPS = mediaGPS;
    }
}
