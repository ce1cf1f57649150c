/*
 * Loads XML configuration from URLs and flattens the leaf elements directly under the root into a
 * string map inside CommonConfig. A document can redirect: when the first <olist> has a <did>
 * entry whose text equals the given device id or "*", the document at the url of that entry, or at
 * the olist's url, is loaded instead. Recursive calls pass a null id, and the url lookups return
 * null for a blank id, so at most one redirect is followed. The "multiple" variants also accept
 * comma-joined URLs; those are not fetched but are stored in params under OLIST_KEY_NAME.
 */
package com.garlavo.common.parser;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.StringUtil;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonConfigParser {

    public final static String OLIST_KEY_NAME = "olisturl";

    private CommonConfigParser() {
    }

    /**
     * When a redirect matches, the config comes only from the target document; the first
     * document's parameters are not merged in.
     */
    public static CommonConfig parse(final String url, final String did) throws ConnectionException, ParserException, NotFoundException {
        Document document = DOMParser.parseFromUrl(url);

        Element root = document.getDocumentElement();
        String olistUrl = parseOlistUrl(root, did);

        CommonConfig config;
        if (olistUrl != null) {
            config = parse(olistUrl, null);
        }
        else {
            config = new CommonConfig();
            parseParams(root, config);
        }

        return config;
    }

    public static CommonConfig parseMultiple(final Element root, final String did) throws ConnectionException, ParserException, NotFoundException {
        String olistUrl = parseMultipleOlistUrl(root, did);

        CommonConfig config;
        // A single URL is followed, while a comma list is kept as a parameter and the current
        // root's parameters are used.
        if (!StringUtil.isBlankSpace(olistUrl) && !olistUrl.contains(",")) {
            config = parseMultiple(olistUrl, null);
        }
        else {
            config = new CommonConfig();
            parseParams(root, config);

            if (!StringUtil.isBlankSpace(olistUrl) && olistUrl.contains(",")) {
                if (config.params == null)
                    config.params = new HashMap<String, String>();
                config.params.put(OLIST_KEY_NAME, olistUrl);
            }
        }

        return config;
    }

    public static CommonConfig parseMultiple(final String url, final String did) throws ConnectionException, ParserException, NotFoundException {
        Document document = DOMParser.parseFromUrl(url);

        return parseMultiple(document.getDocumentElement(), did);
    }

    /**
     * Fills the caller's config and returns the root element whose parameters were read, which is
     * the redirect target when one matched.
     */
    public static Element parse(String url, final String did, final CommonConfig config) throws ConnectionException, ParserException, NotFoundException {
        Document document = DOMParser.parseFromUrl(url);
        Element root = document.getDocumentElement();

        String olistUrl = parseOlistUrl(root, did);
        if (olistUrl != null)
            root = parse(olistUrl, null, config);
        else
            parseParams(root, config);

        return root;
    }

    /**
     * Looks only at the root's direct child elements. Each one with no child elements becomes an
     * entry keyed by its tag name, so a repeated tag keeps the last value. A null config makes the
     * call do nothing.
     */
    public static void parseParams(Element root, final CommonConfig config) throws ConnectionException, ParserException, NotFoundException {
        if (config == null)
            return;

        NodeList list = root.getChildNodes();
        NodeList children;
        Element element;
        Node node;
        int amount = list.getLength();
        int childAmount;

        if (amount == 0)
            return;

        String value;
        for (int i = 0, j; i < amount; i++) {
            node = list.item(i);
            // Text and comment nodes between the elements are skipped.
            if (!(node instanceof Element))
                continue;

            element = (Element) node;
            children = element.getChildNodes();
            childAmount = children.getLength();

            value = null;
            if (childAmount > 0) {
                // elements with child elements are not simple parameters
                boolean needContinue = false;
                for (j = 0; j < childAmount; j++) {
                    if (children.item(j) instanceof Element) {
                        needContinue = true;
                        break;
                    }

                }
                if (needContinue) {
                    continue;
                }

                // Only the first child node is read, so for <a>x<!--c-->y</a> the value is "x".
                value = children.item(0).getNodeValue();
                // Empty and whitespace-only elements are stored with a null value; other values
                // are stored without trimming.
                if (value != null && value.trim().length() == 0) {
                    value = null;
                }
            }

            if (config.params == null)
                config.params = new HashMap<String, String>();
            config.params.put(node.getNodeName(), value);
        }
    }

    /**
     * Reads the first <olist> found anywhere below the root, in document order. The first <did>
     * whose text matches decides the result: its url attribute, else the olist's url, else null.
     * Later entries are never checked.
     */
    public static String parseOlistUrl(final Element root, final String did) {
        if (StringUtil.isBlankSpace(did))
            return null;

        NodeList list = root.getElementsByTagName("olist");
        if (list == null || list.getLength() == 0)
            return null;

        Node node = list.item(0);
        if (!(node instanceof Element))
            return null;

        Element element, olist = (Element) node;

        list = olist.getElementsByTagName("did");
        if (list == null)
            return null;

        int amount = list.getLength();
        Node temp;
        String current;
        for (int i = 0; i < amount; i++) {
            node = list.item(i);
            if (!(node instanceof Element))
                continue;

            temp = node.getFirstChild();
            if (temp == null)
                continue;

            current = temp.getNodeValue();
            // The comparison is exact and untrimmed, so <did> x </did> does not match "x".
            if (!"*".equals(current) && !did.equals(current))
                continue;

            element = (Element) node;
            current = element.getAttribute("url");
            if (StringUtil.isBlankSpace(current)) {
                current = olist.getAttribute("url");
                if (!StringUtil.isBlankSpace(current))
                    return current;
            }
            else
                return current;

            // A matching entry with no usable url on either element ends the search with null.
            break;
        }

        return null;
    }

    /**
     * Matches like parseOlistUrl but may join URLs. A did url without a comma is returned.
     * Otherwise the olist url is returned when the did url has no comma. When both are non-blank,
     * "olisturl,didurl" is returned, so olist "a" and did "b,c" give "a,b,c". With a blank olist
     * and a comma-bearing did url the result is null. The first match always returns.
     */
    public static String parseMultipleOlistUrl(final Element root, final String did) {
        if (StringUtil.isBlankSpace(did))
            return null;

        NodeList list = root.getElementsByTagName("olist");
        if (list == null || list.getLength() == 0)
            return null;

        Node node = list.item(0);
        if (!(node instanceof Element))
            return null;

        Element element, olist = (Element) node;

        list = olist.getElementsByTagName("did");
        if (list == null)
            return null;

        int amount = list.getLength();
        Node temp;
        String current;
        for (int i = 0; i < amount; i++) {
            node = list.item(i);
            if (!(node instanceof Element))
                continue;

            temp = node.getFirstChild();
            if (temp == null)
                continue;

            current = temp.getNodeValue();
            if (!"*".equals(current) && !did.equals(current))
                continue;

            String parentOlist = olist.getAttribute("url");

            element = (Element) node;
            current = element.getAttribute("url");

            if (!StringUtil.isBlankSpace(current) && !current.contains(",")) {
                return current;
            }
            else if (!StringUtil.isBlankSpace(parentOlist) && !current.contains(","))
                return parentOlist;
            else if (!StringUtil.isBlankSpace(parentOlist) && !StringUtil.isBlankSpace(current))
                return parentOlist + "," + current;
            else
                return null;
        }

        return null;
    }

    public static class CommonConfig {

        /**
         * Stays null until a parameter is stored, and is filled directly by the parser methods in
         * this package.
         */
        HashMap<String, String> params;

        /**
         * Returns the live map, which is null when no parameter was found.
         */
        public HashMap<String, String> getParams() {
            return params;
        }
    }
}
