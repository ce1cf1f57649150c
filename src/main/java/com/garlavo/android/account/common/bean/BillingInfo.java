package com.garlavo.android.account.common.bean;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

/**
 * The user's billing answer, filled by CommonParser from the checkBilling XML.
 */
public class BillingInfo implements CommonParser.IXMLObject {
    private String code;
    @AutoFill(path = "data")
    private boolean hasSubscription;

    public String getCode() {
        return code;
    }

    public boolean isHasSubscription() {
        return hasSubscription;
    }
}
