/*
 * Rewrites a URL so its query keeps only name=value pairs where both parts are non-blank, and
 * stores those parts URL-decoded. Both methods split the raw query on '&' and '=', rebuild it from
 * the kept pairs, and then swap the rebuilt text in for the original query text in the source
 * string. The second overload can also re-encode each kept name and value. When no pair survives,
 * the '?' before the query is removed together with it.
 */
package com.garlavo.common.connection.util;

import com.garlavo.common.util.StringUtil;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class ClearUriUtil {

    public static String clearUri(String sourceUrl) {
        URI uri = URI.create(sourceUrl);
        String query = uri.getRawQuery();
        if (StringUtil.isBlankSpace(query))
            return sourceUrl;

        StringBuilder clearQuery = new StringBuilder();
        StringTokenizer pairs = new StringTokenizer(query, "&");
        StringTokenizer pair;
        while (pairs.hasMoreTokens()) {
            pair = new StringTokenizer(pairs.nextToken(), "=");
            int tokenCount = pair.countTokens();
            // StringTokenizer skips empty tokens, so "a==b" gives two tokens and is kept as a=b.
            // "a=b=c" gives three and is dropped, and "=x" gives one token, "x", which is then
            // treated as a name with no value.
            if (tokenCount < 1 || tokenCount > 2)
                continue;

            String name = pair.nextToken();
            if (StringUtil.isBlankSpace(name))
                continue;

            // The charset-less URLDecoder.decode uses the platform default encoding.
            name = URLDecoder.decode(name);
            // parameters without a value are dropped
            if (tokenCount != 2)
                continue;

            String value = pair.nextToken();
            if (StringUtil.isBlankSpace(value))
                continue;
            value = URLDecoder.decode(value);

            // The '&' goes only between kept pairs, never before the first one.
            if (clearQuery.length() > 0)
                clearQuery.append("&");
            clearQuery.append(name);
            clearQuery.append("=");
            clearQuery.append(value);
        }

        String clearQueryStr = clearQuery.toString();
        pairs = new StringTokenizer(clearQueryStr, "&");
        if (!pairs.hasMoreTokens()) {
            query = "?" + query;
        }
        // String.replace changes every place the raw query text appears in the URL, not only the
        // query part.
        return sourceUrl.replace(query, clearQueryStr);
    }

    /**
     * Does the same as clearUri(String), but when encode is true each decoded name and value is
     * encoded again with URLEncoder. For example "a%20b" decodes to "a b" and is written back as
     * "a+b".
     */
    public static String clearUri(String sourceUrl, boolean encode) {
        URI uri = URI.create(sourceUrl);
        String query = uri.getRawQuery();
        if (StringUtil.isBlankSpace(query))
            return sourceUrl;

        StringBuilder clearQuery = new StringBuilder();
        StringTokenizer pairs = new StringTokenizer(query, "&");
        StringTokenizer pair;
        while (pairs.hasMoreTokens()) {
            pair = new StringTokenizer(pairs.nextToken(), "=");
            int tokenCount = pair.countTokens();
            if (tokenCount < 1 || tokenCount > 2)
                continue;

            String name = pair.nextToken();
            if (StringUtil.isBlankSpace(name))
                continue;

            name = URLDecoder.decode(name);
            // parameters without a value are dropped
            if (tokenCount != 2)
                continue;

            String value = pair.nextToken();
            if (StringUtil.isBlankSpace(value))
                continue;
            value = URLDecoder.decode(value);

            if (clearQuery.length() > 0)
                clearQuery.append("&");
            // Encoding happens after the separator is appended, so the '&' and '=' this method
            // adds are never escaped.
            if (encode) {
                name = URLEncoder.encode(name);
            }
            clearQuery.append(name);
            clearQuery.append("=");
            if (encode) {
                value = URLEncoder.encode(value);
            }
            clearQuery.append(value);
        }

        String clearQueryStr = clearQuery.toString();
        pairs = new StringTokenizer(clearQueryStr, "&");
        if (!pairs.hasMoreTokens()) {
            query = "?" + query;
        }
        return sourceUrl.replace(query, clearQueryStr);
    }
}
