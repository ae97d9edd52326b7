/*
 * Gson fills these fields from JSON by the key in each @SerializedName, and @Expose counts only
 * when the Gson in use is built to skip fields without it. Every field is private, so subclasses
 * reach them through the accessors, as Post.setUser_id does through setUserId. A key missing from
 * a reply leaves its field at the Java default: 0, false or null.
 */
package com.welravik.travelapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Fields shared by Country, Post, Comment and User. BaseController holds its model as a Model, so
 * the user members live here too. The title is left to each subclass, which maps it to its own
 * key; Gson refuses a subclass field that repeats one of the keys below.
 */
public abstract class Model {

    /**
     * An int, unlike the String ids on the response classes, so a missing id reads as 0 rather
     * than null.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("username")
    @Expose
    private String userName;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("role")
    @Expose
    private String role;
    /**
     * Decoded from a JSON boolean; a missing key reads as false.
     */
    @SerializedName("verified")
    @Expose
    private boolean verified;
    /**
     * These two counts have getters only, so they change only when Gson decodes a reply.
     */
    @SerializedName("total_favourite")
    @Expose
    private int totalFavourite;
    @SerializedName("total_post")
    @Expose
    private int totalPost;
    /**
     * ISO2 codes joined by ",", e.g. "JO,FR".
     */
    @SerializedName("visited_country")
    @Expose
    private String visitedCountry;

    /**
     * Each subclass stores the title its own way: Post in a field under "title", User in name.
     */
    public abstract String getTitle();

    public abstract void setTitle(String title);

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getTotalFavourite() {
        return totalFavourite;
    }

    public int getTotalPost() {
        return totalPost;
    }

    /**
     * Returns the joined text unsplit, or null when the key was absent.
     */
    public String getVisited_country() {
        return visitedCountry;
    }
}
