/*
 * Serializable description of one sport: its value, label, page, options and league list.
 * getAllLeagues adds a synthetic first entry that stands for every league of the sport.
 */
package com.garlavo.android.sportsnet.bean.sport;

import java.io.Serializable;

public class Sport implements Serializable {

    private static final long serialVersionUID = 5802121549574118913L;
    public static final String ID_ALL_SPORTS = "all";
    public static final String ID_SPORTSNET_LIVE = "sn";

    private String value;
    private String label;
    private String page;
    private String options;
    private League[] leagues;

    /**
     * Lazily built entry that getAllLeagues reuses, so the same object heads every array it
     * returns.
     */
    private League mAllLeague;

    public League[] getLeagues() {
        return leagues;
    }

    /**
     * Builds a fresh array with the cached entry at index 0 and the real leagues after it, for
     * example 3 leagues give 4 entries; the label is applied only when the entry is first created,
     * so later labels are ignored, and the all-sports item gets null.
     */
    public League[] getAllLeagues(String allLeagueLabel) {
        if (isAllSports()) {
            return null;
        }

        if (mAllLeague == null) {
            mAllLeague = new League();
            mAllLeague.setName(allLeagueLabel);
        }

        League[] leagues;
        // A null or empty league list still yields a one-element array holding just the synthetic
        // entry.
        if (null == this.leagues || this.leagues.length == 0) {
            leagues = new League[1];
            leagues[0] = mAllLeague;
        } else {
            leagues = new League[this.leagues.length + 1];
            leagues[0] = mAllLeague;
            System.arraycopy(this.leagues, 0, leagues, 1, this.leagues.length);
        }

        return leagues;
    }

    public String getValue() {

        return value;
    }

    public String getLabel() {

        return label;
    }

    public String getUpperCaseLabel() {

        return label.toUpperCase();
    }

    public void setValue(String value) {

        this.value = value;
    }

    public void setLabel(String label) {

        this.label = label;
    }

    public String getPage() {

        return page;
    }

    public void setPage(String page) {

        this.page = page;
    }

    public String getOptions() {

        return options;
    }

    public void setOptions(String options) {

        this.options = options;
    }

    /**
     * Compares the value with "all", so value must be set before this and getAllLeagues are
     * called.
     */
    public boolean isAllSports() {
        return this.value.equals(ID_ALL_SPORTS);
    }
}
