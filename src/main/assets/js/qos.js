// QoS tracking script, loaded by NLQoSTracker and QosMediaTracker through require("js/qos.js").
// track(data) maps an app/page/event/video event, trackMedia(data) a playback event, to the form
// fields the QoS server takes. A result {errorCode: "EVENTUNDEFINED", errorMsg} is not sent.

var COMMON = {
    siteID: "siteid", productID: "productid", appVersion: "appver", appType: "apptype",
    _os: "os", _deviceType: "device", _clientID: "clientid", _carrierName: "carrier",
    _networkType: "network", _sessionID: "sessionid", userId: "userid", hasSubscription: "sub",
    updateInterval: "interval"
};

var EVENT = {
    _trackType: "type", _trackCategory: "category", _trackAction: "action",
    pageName: "page", _pageViewDuration: "duration"
};

var MEDIA_INFO = {
    _mediaType: "mediatype", _mediaStatus: "status", id: "mediaid", name: "medianame",
    _streamURL: "url", _viewID: "viewid", player: "player", playerVersion: "playerver",
    epgName: "epg", gameExtId: "gameid", homeTeamName: "home", awayTeamName: "away",
    gameStartDate: "gamedate", gameStatus: "gamestatus"
};

var MEDIA = {
    _mediaAction: "action", _msgID: "msgid",
    _startupTime: "startup", _playTime: "playtime", _streamLength: "length", _bitrate: "bitrate",
    _dropFrameCount: "dropframes", streamType: "streamtype", _windowMode: "window",
    _switchMethod: "switch", _bandwidth: "bandwidth", _bufferTime: "buffer",
    _watchedTime: "watched", _pctValue: "pct", errorCode: "errcode", errorMsg: "errmsg"
};

// The events the server takes: type -> actions (a category stands for the action of METADATA).
var EVENTS = {
    APP: ["FIRSTLAUNCH", "STOP", "HEARTBEAT"],
    PAGE: ["START", "STOP"],
    EVENT: null,
    VIDEO: ["START", "METADATA"]
};

var MEDIA_ACTIONS = ["HEARTBEAT", "PCT", "COMPLETE", "QUIT", "ERROR"];

function undefinedEvent(msg) {
    return { errorCode: "EVENTUNDEFINED", errorMsg: msg };
}

function copy(out, data, fields) {
    for (var key in fields) {
        var value = data[key];
        if (value != null && String(value) !== "") out[fields[key]] = String(value);
    }
    return out;
}

exports.settings = {};

exports.track = function (data) {
    var type = data._trackType, action = data._trackAction || data._trackCategory;
    if (!(type in EVENTS)) return undefinedEvent("type:" + type);
    if (action == null || (EVENTS[type] && EVENTS[type].indexOf(String(action)) < 0)) {
        return undefinedEvent(type + ":" + action);
    }
    var out = copy(copy({}, data, COMMON), data, EVENT);
    // a video start or metadata event also carries the media it is about
    return type == "VIDEO" ? copy(out, data, MEDIA_INFO) : out;
};

exports.trackMedia = function (data) {
    if (data.errorCode == "EVENTUNDEFINED") return undefinedEvent(data.errorMsg);
    if (MEDIA_ACTIONS.indexOf(String(data._mediaAction)) < 0) {
        return undefinedEvent("media:" + data._mediaAction);
    }
    return copy(copy(copy({}, data, COMMON), data, MEDIA_INFO), data, MEDIA);
};
