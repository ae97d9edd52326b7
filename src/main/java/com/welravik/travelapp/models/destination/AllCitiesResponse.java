/*
 * Gson decodes the home_api envelope into responseCode and a nested ResponseMsg whose list holds
 * one Result per city. Result also has a field outside the JSON mapping, filled through its setter
 * after the reply is read, so one object carries both the server values and a local file path.
 */
package com.welravik.travelapp.models.destination;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to home_api: result is the array of cities.
 */
public class AllCitiesResponse {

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
         * A missing result key leaves this null, not an empty list, so check it before iterating.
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
     * One city. total_no_image is a numeric String and gps is "lat,lng". cityImagePath is local:
     * the downloaded cover, stored with the city by DataBaseHandler.
     */
    public static class Result {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("city_name")
        @Expose
        private String cityName;
        @SerializedName("city_image")
        @Expose
        private String cityImage;
        /**
         * Convert with Integer.parseInt before counting: "12" gives 12, while null or non-numeric
         * text throws NumberFormatException.
         */
        @SerializedName("total_no_image")
        @Expose
        private String totalNoImage;
        @SerializedName("gps")
        @Expose
        private String gps;
        private String cityImagePath;

        public String getId() {
            return id;
        }

        public String getCityName() {
            return cityName;
        }

        public String getCityImage() {
            return cityImage;
        }

        public String getTotalNoImage() {
            return totalNoImage;
        }

        /**
         * Returns the text as sent; splitting "31.95,35.93" on the comma gives 31.95 and 35.93.
         */
        public String getGps() {
            return gps;
        }

        public String getCityImagePath() {
            return cityImagePath;
        }

        public void setCityImagePath(String cityImagePath) {
            this.cityImagePath = cityImagePath;
        }
    }
}
