// Adobe Analytics (OA) tracking script, loaded by NLOATracker and the OA media trackers through
// require("js/oa.js"). track(data) names a state (_OAPageName) or an action (_OAEventName);
// trackMedia(data) names the media (_OAMediaName, MEDIA_BASE) or gives the heartbeat plugin its
// channel and video info and metadata (MEDIA_PLUGIN). The other keys become context data.
// A result {errorCode: "EVENTUNDEFINED", errorMsg} is not sent.

var CONTEXT = {
    siteID: "siteid", appVersion: "appver", appType: "apptype", _os: "os",
    _deviceType: "device", _networkType: "network", userId: "userid", hasSubscription: "sub",
    _trackCategory: "category", _trackAction: "action", pageName: "page"
};

var VIDEO_METADATA = {
    _mediaType: "videoMetadata.type", homeTeamName: "videoMetadata.home", awayTeamName: "videoMetadata.away"
};

var MEDIA_CONTEXT = {
    _mediaAction: "media.action", _mediaType: "media.type", _mediaStatus: "media.status",
    id: "media.id", name: "media.name", _pctValue: "media.pct", _playTime: "media.playtime",
    _streamLength: "media.length", homeTeamName: "media.home", awayTeamName: "media.away"
};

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

function mediaName(data) {
    return String(data._mediaType || "MEDIA").toLowerCase() + ":" + (data.name || data.id || "");
}

exports.settings = {
    LIVE_DURATION: "0-600,60|600+,300",
    VOD_MILESTONES: "25,50,75,100"
};

exports.track = function (data) {
    var out = copy({}, data, CONTEXT);
    if (String(data._trackType).toUpperCase() == "PAGE") {
        if (data.pageName == null) return undefinedEvent("page without pageName");
        out._OAPageName = String(data.pageName);
    } else {
        if (data._trackAction == null && data._trackCategory == null) return undefinedEvent("no action");
        out._OAEventName = [data._trackType, data._trackCategory, data._trackAction]
            .filter(function (v) { return v != null; }).join(":");
    }
    return out;
};

exports.trackMedia = function (data) {
    var action = String(data._mediaAction);
    if (data._mediaTrackType == "MEDIA_PLUGIN") {
        if (action == "INIT") return { "aaPlugin.channel": String(data.siteID || "app") };
        if (action != "START") return undefinedEvent("plugin:" + action);
        var live = data._mediaStatus == "LIVE";
        return copy({
            "videoInfo.videoId": String(data.id || data._streamURL || ""),
            "videoInfo.name": mediaName(data),
            "videoInfo.playerName": String(data.player || "player"),
            "videoInfo.length": String(live ? -1 : (data._streamLength || 0)),
            "videoInfo.playhead": String(data._playTime || 0),
            "videoInfo.streamType": live ? "live" : "vod"
        }, data, VIDEO_METADATA);
    }
    var out = copy(copy({}, data, CONTEXT), data, MEDIA_CONTEXT);
    out._OAMediaName = mediaName(data);
    return out;
};
