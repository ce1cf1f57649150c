/*
 * Fetches text through HttpDataService, by URL, POST flag, cache mode, name-value pairs, a
 * prepared task or the cache, and fills an object the caller supplies. parseFromString chooses how
 * to fill it from marker interfaces. An ISpecialObject parses the raw string itself, an
 * IJSONObject is filled by JSONAutoFill from the parsed JSON, and an IXMLObject by XMLAutoFill
 * from the XML root element. The same object that was passed in is returned, and blank data raises
 * NotFoundException.
 */
package com.garlavo.common.parser;

import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.HttpDataTask;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.parser.reflect.JSONAutoFill;
import com.garlavo.common.parser.reflect.XMLAutoFill;
import com.garlavo.common.util.StringUtil;

import java.util.List;

import org.apache.http.NameValuePair;

public class CommonParser {

    public static <T extends IParsableObject> T parse(final String url, final T t) throws ConnectionException,
            NotFoundException, ParserException {
        return parseFromString(HttpDataService.getRemoteData(url, null), t);
    }

    @Deprecated
    public static <T extends IParsableObject> T parse(final String url, final T t, boolean needCache)
            throws ConnectionException, NotFoundException, ParserException {
        return parseFromString(HttpDataService.getRemoteData(url, null, needCache), t);
    }

    public static <T extends IParsableObject> T parse(final String url, final boolean post, final T t)
            throws ConnectionException,
            NotFoundException, ParserException {
        return parseFromString(HttpDataService.getRemoteData(url, post), t);
    }

    public static <T extends IParsableObject> T parse(final String url, final HttpDataTask.CacheMode mode, final T t)
            throws ConnectionException,
            NotFoundException, ParserException {
        return parseFromString(HttpDataService.getRemoteData(url, null, mode), t);
    }

    public static <T extends IParsableObject> T parse(final String url, final List<NameValuePair> nameValuePairs,
            final T t) throws ConnectionException,
            NotFoundException, ParserException {
        return parseFromString(HttpDataService.getRemoteData(url, nameValuePairs), t);
    }

    public static <T extends IParsableObject> T parse(final HttpDataTask task, final T t) throws ConnectionException,
            NotFoundException, ParserException {
        return parseFromString(HttpDataService.getRemoteData(task), t);
    }

    @Deprecated
    public static <T extends IParsableObject> T parseCache(final String url, final T t) throws ConnectionException,
            NotFoundException, ParserException {
        return parseFromString(HttpDataService.getCacheData(url), t);
    }

    /**
     * Null or blank data throws NotFoundException. innerParseFromString returns its argument, so a
     * null result happens only when t itself is null.
     */
    public static <T extends IParsableObject> T parseFromString(final String data, final T t)
            throws ConnectionException, NotFoundException, ParserException {
        if (!StringUtil.isBlankSpace(data)) {
            T parsed = innerParseFromString(data, t);
            if (parsed != null)
                return parsed;
        }

        throw new NotFoundException("There are no data available.");
    }

    private static <T extends IParsableObject> T innerParseFromString(final String data, final T t)
            throws ConnectionException, NotFoundException, ParserException {

        // The checks run in order, so an object marked both special and JSON is parsed only by its
        // own parse method. An object with none of the three markers is returned unchanged.
        if (t instanceof ISpecialObject) {
            ((ISpecialObject) t).parse(data);
        }
        else if (t instanceof IJSONObject) {
            JSONAutoFill.fill(t, JSONParser.parseObjectFromJSON(data));
        }
        else if (t instanceof IXMLObject) {
            XMLAutoFill.fill(t, DOMParser.parseFromXml(data).getDocumentElement());
        }

        return t;
    }

    /**
     * Has no methods; the three sub-interfaces choose the parsing strategy.
     */
    public static interface IParsableObject {

    }

    public static interface IXMLObject extends IParsableObject {

    }

    public static interface IJSONObject extends IParsableObject {

    }

    public static interface ISpecialObject extends IParsableObject {

        /**
         * Receives the full non-blank response text and must fill the object itself.
         */
        void parse(final String data) throws NotFoundException, ParserException;
    }
}
