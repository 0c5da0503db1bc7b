/*
 * Records one trade: a trade number and int type, a Balances object, an optional note, the other
 * user's id, and three lists of Resource entries for resourceDtos, from and to. Resource pairs a
 * name with an int value, and Balances holds one minni_coins count; nothing here sums or checks
 * the lists against the balance.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class NoMoneyTransactionBean extends BaseBean {

    private String tradeNo;
    private int tradeType;
    private Balances balances;
    private ArrayList<Resource> resourceDtos;
    private String note;
    /**
     * The other party is kept only as a long id; no BasicUser details are stored in this bean.
     */
    private long targetUserId;
    private ArrayList<Resource> from;
    private ArrayList<Resource> to;

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public int getTradeType() {
        return tradeType;
    }

    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }

    public Balances getBalances() {
        return balances;
    }

    public void setBalances(Balances balances) {
        this.balances = balances;
    }

    public ArrayList<Resource> getFrom() {
        return from;
    }

    public void setFrom(ArrayList<Resource> from) {
        this.from = from;
    }

    public ArrayList<Resource> getTo() {
        return to;
    }

    public void setTo(ArrayList<Resource> to) {
        this.to = to;
    }

    public ArrayList<Resource> getResourceDtos() {
        return resourceDtos;
    }

    public void setResourceDtos(ArrayList<Resource> resourceDtos) {
        this.resourceDtos = resourceDtos;
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Static nested, so it can be built without an outer instance; it holds one name with an int
     * amount and is shared by all three lists.
     */
    public static class Resource {
        private String resourceName;
        private int value;

        public String getResourceName() {
            return resourceName;
        }

        public void setResourceName(String resourceName) {
            this.resourceName = resourceName;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Static nested holder for a single int coin balance; its getter and setter keep the
     * underscore of the field name.
     */
    public static class Balances {
        private int minni_coins;

        public int getMinni_coins() {
            return minni_coins;
        }

        public void setMinni_coins(int minni_coins) {
            this.minni_coins = minni_coins;
        }

    }

}
