/*
 * Carries a list of gift records and a map from string keys to integer counts. Each record names a
 * resource and its sending and receiving users, and every member is exposed through getters only.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;
import java.util.HashMap;

public class GiftHistoryBean extends BaseBean {
    private ArrayList<GiftRecord> giftRecords;
    private HashMap<String, Integer> giftNums;

    public ArrayList<GiftRecord> getGiftRecords() {
        return giftRecords;
    }

    public HashMap<String, Integer> getGiftNums() {
        return giftNums;
    }

    /**
     * Each record refers to its two users as BasicUser objects.
     */
    public static class GiftRecord extends BaseBean {
        private String resourceName;
        private BasicUser fromUserBean;
        private BasicUser toUserBean;

        public String getResourceName() {
            return resourceName;
        }

        public BasicUser getFromUserBean() {
            return fromUserBean;
        }

        public BasicUser getToUserBean() {
            return toUserBean;
        }
    }
}
