/*
 * Maps an XML response whose code field is filled from the "data" element by the AutoFill parser.
 */
package com.garlavo.android.sportsnet.bean.account;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

public class RogersLoginResult implements CommonParser.IXMLObject {
    @AutoFill(path = "data")
    private String code;

    public String getCode() {
        return code;
    }
}
