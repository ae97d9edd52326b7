/*
 * Groups city results under one id. The list is created in the constructor, so add works at once,
 * and getList hands out that same list, so changes made through it show up in get and listSize.
 */
package com.welravik.travelapp.models.destination;

import java.util.ArrayList;
import java.util.List;

public class CountryModel {
    private List<AllCitiesResponse.Result> list;
    private String id;

    public CountryModel() {
        list=new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void add(AllCitiesResponse.Result model) {
        list.add(model);
    }

    public AllCitiesResponse.Result get(int position) {
        return list.get(position);
    }

    public List<AllCitiesResponse.Result> getList() {
        return list;
    }

    public int listSize() {
        return list.size();
    }
}
