/*
 * Declares string constants, grouped in the nested Key class, so callers can name keys such as
 * CONST.Key._clientID instead of repeating string literals. The class holds no state and no
 * methods.
 */
package com.garlavo.android.tracking.core;

public class CONST {

    /**
     * Each field's value is the literal text that is stored or compared, so renaming a field
     * changes nothing at runtime, but changing a value changes the key text every caller uses.
     */
    public static class Key {
        /**
         * Every value in this first block keeps the leading underscore that its field name
         * carries.
         */
        public static final String _clientID = "_clientID";
        public static final String _playTime = "_playTime";
        public static final String _pageViewDuration = "_pageViewDuration";
        public static final String _bitrate = "_bitrate";
        public static final String _streamURL = "_streamURL";
        public static final String _dropFrameCount = "_dropFrameCount";
        public static final String _networkType = "_networkType";
        public static final String _carrierName = "_carrierName";
        public static final String _trackAction = "_trackAction";

        public static final String _OAPageName = "_OAPageName";
        public static final String _OAEventName = "_OAEventName";
        public static final String _OAMediaName = "_OAMediaName";
        public static final String _trackCategory = "_trackCategory";
        public static final String _trackType = "_trackType";
        public static final String _bufferTime = "_bufferTime";
        public static final String _watchedTime = "_watchedTime";
        public static final String _startupTime = "_startupTime";
        public static final String _mediaType = "_mediaType";
        public static final String _deviceType = "_deviceType";
        public static final String _viewID = "_viewID";
        public static final String _windowMode = "_windowMode";
        /**
         * Unlike its field name, this value has no leading underscore, so text that must match it
         * has to read "cdnName".
         */
        public static final String _cdnName = "cdnName";
        public static final String _streamLength = "_streamLength";
        public static final String _bandwidth = "_bandwidth";
        public static final String _sessionID = "_sessionID";
        public static final String _os = "_os";
        public static final String _msgID = "_msgID";
        public static final String _mediaAction = "_mediaAction";
        public static final String _heartbeatValue = "_heartbeatValue";
        public static final String _pctValue = "_pctValue";
        public static final String _mediaStatus = "_mediaStatus";
        /**
         * These two values also drop the underscore that their field names carry.
         */
        public static final String _bytesLoadedDelta = "bytesLoadedDelta";
        public static final String _bytesLoaded = "bytesLoaded";
        public static final String _switchMethod = "_switchMethod";
        /**
         * The field name and the stored text use a different word order: the field says
         * trackMediaType, while the key is "_mediaTrackType".
         */
        public static final String _trackMediaType = "_mediaTrackType";
        /**
         * From here on, fields are declared final static rather than static final, which means the
         * same thing in Java.
         */
        public final static String _aaPlugin_channel = "aaPlugin.channel";

        /**
         * In this block each value equals its field name, except userID, whose stored text is
         * "userId" with a lowercase d.
         */
        public final static String name = "name";
        public final static String id = "id";
        public final static String beginDateTime = "beginDateTime";
        public final static String siteID = "siteID";
        public final static String productID = "productID";
        public final static String isGame = "isGame";
        public final static String gameStartDate = "gameStartDate";
        public final static String gameStatus = "gameStatus";
        public final static String awayTeamName = "awayTeamName";
        public final static String homeTeamName = "homeTeamName";
        public final static String releaseDate = "releaseDate";
        public final static String screenName = "screenName";
        public final static String errorCode = "errorCode";
        public final static String pageName = "pageName";
        public final static String player = "player";
        public final static String userID = "userId";
        public final static String streamType = "streamType";
        public final static String updateInterval = "updateInterval";
        public final static String adType = "adType";
        public final static String adPlayedDuration = "adPlayedDuration";
        public final static String appVersion = "appVersion";
        public final static String playerVersion = "playerVersion";
        public final static String liveStatus = "liveStatus";
        public final static String ppt = "ppt";
        public final static String appType = "appType";

        // ga standard parameters
        public static final String ga_value = "value";
        public static final String ga_category = "category";
        public static final String ga_action = "action";
        public static final String ga_label = "label";

        /**
         * errorMsg and errorMessage are separate keys with different text, so a value put under
         * one is not found under the other.
         */
        public static final String errorMsg = "errorMsg";

        public static final String errorMessage = "errorMessage";
    }
}
