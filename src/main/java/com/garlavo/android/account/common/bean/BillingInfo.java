package com.garlavo.android.account.common.bean;

import com.garlavo.common.parser.CommonParser;

/**
 * The user's billing answer, filled by CommonParser from the checkBilling XML.
 */
public class BillingInfo implements CommonParser.IXMLObject {
}
