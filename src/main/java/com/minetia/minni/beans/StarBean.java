/*
 * Holds a star's name, today's score as a double and a list of pictures, all read through getters.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class StarBean extends BaseBean {
    private String name;
    private double todayScore;
    private ArrayList<Picture> picture;

    public String getName() {
        return name;
    }

    public double getTodayScore() {
        return todayScore;
    }

    public ArrayList<Picture> getPicture() {
        return picture;
    }
}
