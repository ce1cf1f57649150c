/*
 * Constants for the Omniture tracking package, grouped in the nested OA class: a data separator,
 * window modes, quality-switch types, media status text and stream type numbers.
 */
package com.garlavo.android.tracking.oa;

class CONST {

    public static class OA {
        static final String SEPERATOR_DATA = "|";

        /**
         * NLOATracker.track compares a "_trackType" value to this ignoring case; a match sends a
         * state hit, any other string an action.
         */
        static final String STATE = "PAGE";

        //window mode flags
        static final String WINDOWS_MODE_FULLSCREEN = "fullscreen";
        static final String WINDOWS_MODE_NORMAL = "normal";

        //quality level switch flags
        static final String SWITCH_TYPE_AUTO = "0";
        static final String SWITCH_TYPE_MANUAL = "1";

        //media status flags
        static final String MEDIA_STATUS_VOD = "VOD";
        static final String MEDIA_STATUS_LIVE = "LIVE";

        static final int STREAM_TYPE_LIVE = 0;
        static final int STREAM_TYPE_VOD = 1;

    }

}
