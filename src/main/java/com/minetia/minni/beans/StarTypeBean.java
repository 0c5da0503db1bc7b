/*
 * Groups stars under a type with an id, a name, a color and a photo text; the star list is the
 * only field that can be replaced.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class StarTypeBean extends BaseBean {
    private long id;
    private String name;
    private String color;
    private String photo;
    /**
     * setList stores the given list itself, not a copy.
     */
    private ArrayList<StarBean> list;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getPhoto() {
        return photo;
    }

    public ArrayList<StarBean> getList() {
        return list;
    }

    public void setList(ArrayList<StarBean> list) {
        this.list = list;
    }
}
