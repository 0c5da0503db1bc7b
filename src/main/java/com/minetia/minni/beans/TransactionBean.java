/*
 * Holds a transaction number, a currency type, an amount and a list of resource entries, all read
 * through getters.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class TransactionBean extends BaseBean {
    private String tranNo;
    private String currencyType;
    private double currencyValue;
    /**
     * The element type is the nested Resource below, not the package-level Resource class.
     */
    private ArrayList<Resource> resources;

    public String getTranNo() {
        return tranNo;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public double getCurrencyValue() {
        return currencyValue;
    }

    public ArrayList<Resource> getResources() {
        return resources;
    }

    /**
     * Has the same shape as SubscriptionBean.Resource but is a separate type, so an instance of
     * one cannot be used as the other.
     */
    public static class Resource {
        private String resourceName;
        private int value;

        public String getResourceName() {
            return resourceName;
        }

        public int getValue() {
            return value;
        }
    }
}
