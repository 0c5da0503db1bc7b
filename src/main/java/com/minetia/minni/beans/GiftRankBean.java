/*
 * Wraps one ranking, an ArrayList of BasicUser kept in whatever order the setter received.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class GiftRankBean extends BaseBean {

    private ArrayList<BasicUser> ranking;

    public ArrayList<BasicUser> getRanking() {
        return ranking;
    }

    public void setRanking(ArrayList<BasicUser> ranking) {
        this.ranking = ranking;
    }
}
