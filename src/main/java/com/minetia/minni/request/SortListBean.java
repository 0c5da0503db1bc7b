/*
 * Carries the parameters for a sorted, paged list request. Each setter returns the same instance
 * so calls can be chained, and fields left unset keep their defaults.
 */
package com.minetia.minni.request;

public class SortListBean {

    private int sortType;
    private int ascending;//0 降序 1 升序
    private int startIndex;
    private int count;
    /**
     * Stays -1 unless setSearchBeginTime is called. The int fields default to 0, which for
     * ascending means descending order.
     */
    private long searchBeginTime = -1;

    public int getSortType() {
        return sortType;
    }

    public SortListBean setSortType(int sortType) {
        this.sortType = sortType;
        return this;
    }

    public int getAscending() {
        return ascending;
    }

    public SortListBean setAscending(int ascending) {
        this.ascending = ascending;
        return this;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public SortListBean setStartIndex(int startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public int getCount() {
        return count;
    }

    public SortListBean setCount(int count) {
        this.count = count;
        return this;
    }

    public long getSearchBeginTime() {
        return searchBeginTime;
    }

    public SortListBean setSearchBeginTime(long searchBeginTime) {
        this.searchBeginTime = searchBeginTime;
        return this;
    }
}
