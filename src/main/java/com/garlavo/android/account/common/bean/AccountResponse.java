/*
 * Parses an account server XML answer into a result code and a flat map of data entries, in one
 * pass over the root element's children.
 */
package com.garlavo.android.account.common.bean;

import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.DOMParser;
import com.garlavo.common.parser.exception.ParserException;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * An account server answer: {@code <result><code>..</code><data><name>value</name>..</data></result>}.
 * The code is the result code, each child of data one entry of the data map.
 */
public class AccountResponse implements CommonParser.ISpecialObject, Serializable {
    private String mCode;
    private final HashMap<String, String> mDataMap = new HashMap<String, String>();

    @Override
    public void parse(String data) throws NotFoundException, ParserException {
        // Only direct children of the root are read; other element names and text nodes fail both
        // tests. A later code element overwrites an earlier one.
        for (Node node = DOMParser.parseFromXml(data).getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("code".equals(node.getNodeName())) {
                mCode = node.getTextContent().trim();
            }
            else if ("data".equals(node.getNodeName())) {
                for (Node item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
                    // Whitespace text between the data children is skipped. A repeated child name
                    // keeps its last value, and a nested element collapses into its joined text.
                    if (item.getNodeType() == Node.ELEMENT_NODE)
                        mDataMap.put(item.getNodeName(), item.getTextContent().trim());
                }
            }
        }
    }

    public String getCode() {
        return mCode;
    }

    public HashMap<String, String> getDataMap() {
        return mDataMap;
    }
}
