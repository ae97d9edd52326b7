/*
 * Holds an in-memory list of Country entries, each carrying an id, a city name, a cityNoImages
 * value, gps text and an image path, all as Strings. The list exists from construction, and
 * addCountry appends in call order. getCountry reads by that order and throws
 * IndexOutOfBoundsException past getSize() - 1.
 */
package com.welravik.travelapp.offlinemodels;

import java.util.ArrayList;
import java.util.List;

public class OfflineCountries {
    List<Country> all_countries;


    public OfflineCountries() {

        all_countries=new ArrayList<>();

    }

    public void addCountry(Country country) {
        all_countries.add(country);
    }

    public Country getCountry(int index) {
        return all_countries.get(index);
    }

    public int getSize() {
        return all_countries.size();
    }

    /**
     * Returns the live list itself, so adding or removing through it changes what getSize and
     * getCountry see.
     */
    public List<Country> getAll_countries() {
        return all_countries;
    }

    /**
     * Static nested, so entries can be created without an OfflineCountries and filled through
     * setters before addCountry.
     */
    public static class Country {
        private String id;
        private String cityName;
        private String cityNoImages;
        private String gps;
        private String imagePath;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getCityNoImages() {
            return cityNoImages;
        }

        public void setCityNoImages(String cityNoImages) {
            this.cityNoImages = cityNoImages;
        }

        public String getGps() {
            return gps;
        }

        public void setGps(String gps) {
            this.gps = gps;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
