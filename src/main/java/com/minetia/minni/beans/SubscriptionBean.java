/*
 * Holds one transaction number, a currency type and an amount, with a single resource entry, all
 * read through getters.
 */
package com.minetia.minni.beans;

public class SubscriptionBean extends BaseBean {
    private String tranNo;
    private String currencyType;
    private double currencyValue;
    private Resource resources;

    public String getTranNo() {
        return tranNo;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public double getCurrencyValue() {
        return currencyValue;
    }

    public Resource getResources() {
        return resources;
    }

    /**
     * Inside this class, this nested Resource shadows com.minetia.minni.beans.Resource, so the
     * field above uses an int value rather than a string.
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
