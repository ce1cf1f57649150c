/*
 * Turns XML into a DOM Document, whether the text is given directly or fetched from a URL. The URL
 * path downloads the text through HttpDataService and passes it to parseFromXml, so both paths
 * share the same parser settings and error wrapping.
 */
package com.garlavo.common.parser;

import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class DOMParser {

    private DOMParser() {
    }

    public static Document parseFromUrl(String url) throws ConnectionException, NotFoundException, ParserException {
        // Connection and not-found exceptions from the download pass up unchanged; only parsing
        // failures are wrapped.
        return parseFromXml(HttpDataService.getRemoteData(url));
    }

    /**
     * CDATA is joined with the text around it and adjacent text nodes are merged, so each element's
     * text is its first child.
     */
    public static Document parseFromXml(String xml) throws ParserException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setCoalescing(true);
            factory.setIgnoringComments(true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            document.normalize();
            return document;
        } catch (Exception e) {
            // Every failure here, from building the parser to malformed text, becomes one
            // ParserException whose cause is the original exception.
            throw new ParserException("Bad XML.", e);
        }
    }
}
