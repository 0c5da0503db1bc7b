/*
 * Holds one page of a transaction listing: money transactions, subscriptions and no-money
 * transactions, plus the page number and the total page count. It has getters only, and nothing in
 * this class assigns its fields.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class TransactionResponse extends BaseBean {
    private ArrayList<TransactionBean> transactions;
    private ArrayList<SubscriptionBean> subscriptions;
    private ArrayList<NoMoneyTransactionBean> noMoneyTransactionDtos;
    private int pageNo;
    private int totalPage;

    public ArrayList<TransactionBean> getTransactions() {
        return transactions;
    }

    public ArrayList<SubscriptionBean> getSubscriptions() {
        return subscriptions;
    }

    public ArrayList<NoMoneyTransactionBean> getNoMoneyTransactionDtos() {
        return noMoneyTransactionDtos;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
