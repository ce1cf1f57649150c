/*
 * Holds paging counters parsed with a schedule, giving the page number, the total pages and a
 * count.
 */
package com.garlavo.android.sportsnet.bean.game;

public class Paging {
    private int pageNumber;

    private int totalPages;

    private int count;

    public int getPageNumber() {
        return pageNumber;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getCount() {
        return count;
    }
}
