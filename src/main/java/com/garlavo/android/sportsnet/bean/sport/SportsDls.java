/*
 * JSON-parsed container that exposes the array of sports exactly as the parser filled it.
 */
package com.garlavo.android.sportsnet.bean.sport;

import com.garlavo.common.parser.CommonParser;

public class SportsDls implements CommonParser.IJSONObject {

    private Sport[] sports;

    public Sport[] getSports() {
        return sports;
    }
}
