/*
 * Gson-mapped record of a country: the country_name and country_image keys fill the title and
 * main-image fields, while the three unannotated fields are matched by their own names. Every
 * value is kept as the String received.
 */
package com.welravik.travelapp.models;

import com.google.gson.annotations.SerializedName;

public class Country extends Model {

    @SerializedName("country_name")
    private String countryName;
    @SerializedName("country_image")
    private String mainImgURL;
    private String time_stamp;
    private String isoCode;
    /**
     * Readable only through getDeleteStatus; the class offers no setter for it.
     */
    private String delete_status;

    public String getTitle() {
        return countryName;
    }

    public void setTitle(String title) {
        this.countryName = title;
    }

    public String getMainImgUrl() {
        return mainImgURL;
    }

    public void setMainImgUrl(String url) {
        this.mainImgURL = url;
    }

    public String getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(String time_stamp) {
        this.time_stamp = time_stamp;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getDeleteStatus() {
        return delete_status;
    }
}
