/*
 * Holds one parsed page of a game schedule: its games, the page's date range, the previous and
 * next dates for moving between pages, the current date and the paging counters.
 */
package com.garlavo.android.sportsnet.bean.game;

import com.garlavo.common.parser.CommonParser;

public class GameSchedule implements CommonParser.IJSONObject {
    private String previousDate;

    private String startDate;

    private String endDate;

    private String nextDate;

    private Game[] schedule;

    private Paging paging;

    private String currentDate;

    public String getPreviousDate() {
        return previousDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getNextDate() {
        return nextDate;
    }

    public Game[] getSchedule() {
        return schedule;
    }

    public Paging getPaging() {
        return paging;
    }

    public String getCurrentDate() {
        return currentDate;
    }
}
