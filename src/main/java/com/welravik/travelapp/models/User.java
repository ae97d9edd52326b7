/*
 * Adds no fields: getTitle and setTitle go through Model's name, so setTitle("x") also makes
 * getName() return "x".
 */
package com.welravik.travelapp.models;

/**
 * A traveller as get_user and get_users send it. Every key lives on Model; the title is the name.
 */
public class User extends Model {

    public String getTitle() {
        return getName();
    }

    public void setTitle(String title) {
        setName(title);
    }
}
