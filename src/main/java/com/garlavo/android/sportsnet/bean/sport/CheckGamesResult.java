/*
 * Holds the parsed reply of the check-games request: the login flag and current date are filled
 * from the "data" node, and two helpers turn the raw strings into booleans, where a blank value
 * always reads as false.
 */
package com.garlavo.android.sportsnet.bean.sport;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.common.util.StringUtil;

public class CheckGamesResult implements CommonParser.IXMLObject {

    private static final String REFRESH_KEY = "refresh";

    @AutoFill(path = "data")
    private String isLoggedIn;

    @AutoFill(path = "data")
    private String currentDate;

    private String code;

    public String getCode() {

        return code;
    }

    public String getCurrentDate() {

        return currentDate;
    }

    public String getIsLoggedIn() {

        return isLoggedIn;
    }

    public boolean isLoggedIn() {

        return !StringUtil.isBlankSpace(isLoggedIn) && ParseUtil.parseBoolean(isLoggedIn);
    }

    public boolean isRefresh() {

        // True only for the exact, case-sensitive code "refresh"; CheckGamesService treats it as a
        // request to reload the scoreboard.
        return !StringUtil.isBlankSpace(code) && code.equals(REFRESH_KEY);
    }
}
