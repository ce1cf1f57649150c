/*
 * Wraps a parsed array of Epg records. Each record is a serializable, read-only holder of one int
 * and five strings, and the whole set can be stored or passed between components.
 */
package com.garlavo.android.sportsnet.bean;

import com.garlavo.common.parser.CommonParser;

import java.io.Serializable;

public class Epgs implements CommonParser.IJSONObject, Serializable {
    private static final long serialVersionUID = -4026317065484231349L;

    private Epg[] epgs;

    public Epg[] getEpgs() {
        return epgs;
    }

    /**
     * The record has no setters, so its values come only from the parser filling the fields by
     * name.
     */
    public static class Epg implements Serializable {
        private static final long serialVersionUID = -3154244327304444041L;

        // field names match the JSON keys filled in by the parser
        private int d;

        private String t;

        private String e;

        private String su;

        private String se;

        private String ed;

        public int getD() {
            return d;
        }

        public String getT() {
            return t;
        }

        public String getE() {
            return e;
        }

        public String getSu() {
            return su;
        }

        public String getSe() {
            return se;
        }

        public String getEd() {
            return ed;
        }
    }
}
