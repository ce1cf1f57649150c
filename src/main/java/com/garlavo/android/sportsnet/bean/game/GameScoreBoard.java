/*
 * Holds the games parsed for a scoreboard along with its current date; the JSON key schedule is
 * exposed through getGames().
 */
package com.garlavo.android.sportsnet.bean.game;

import com.garlavo.common.parser.CommonParser;

import java.io.Serializable;

public class GameScoreBoard implements CommonParser.IJSONObject, Serializable {
    private static final long serialVersionUID = -5658721296937222622L;

    private String currentDate;

    private Game[] schedule;

    public Game[] getGames() {
        return schedule;
    }

    public String getCurrentDate() {
        return currentDate;
    }

}
