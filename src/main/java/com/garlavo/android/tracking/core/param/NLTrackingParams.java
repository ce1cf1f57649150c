/*
 * Defines the shared string values for track types, actions, media types, media actions and media
 * statuses; the parameter classes implement this interface and use the constants unqualified, as
 * with TYPE_EVENT and MEDIA_TYPE_CHANNEL.
 */
package com.garlavo.android.tracking.core.param;

public interface NLTrackingParams
{
    String TYPE_VIDEO = "VIDEO";
    String TYPE_APP = "APP";
    String TYPE_EVENT = "EVENT";
    String TYPE_PAGE = "PAGE";
    String TYPE_MEDIA_PLUGIN = "MEDIA_PLUGIN";
    String TYPE_MEDIA_BASE = "MEDIA_BASE";


    String ACTION_FIRST_LAUNCH = "FIRSTLAUNCH";
    String ACTION_HEARTBEAT = "HEARTBEAT";
    String ACTION_START = "START";
    String ACTION_STOP = "STOP";
    String ACTION_SUCCESS = "SUCCESS";
    String ACTION_CRASH = "CRASH";
    String ACTION_ERROR = "ERROR";
    String ACTION_CLICK = "CLICK";

    String CATEGORY_METADATA = "METADATA";

    String MEDIA_TYPE_EVENTGAME = "EVENTGAME";
    String MEDIA_TYPE_TEAMGAME = "TEAMGAME";
    String MEDIA_TYPE_CHANNEL = "CHANNEL";
    String MEDIA_TYPE_PROGRAM = "PROGRAM";


    /**
     * START, ERROR and HEARTBEAT here equal the like-named ACTION_ values, so a stored value
     * cannot tell the two groups apart.
     */
    String MEDIA_ACTION_START = "START";
    String MEDIA_ACTION_QUIT = "QUIT";
    String MEDIA_ACTION_PAUSE = "PAUSE";
    String MEDIA_ACTION_RESUME = "RESUME";
    String MEDIA_ACTION_COMPLETE = "COMPLETE";
    String MEDIA_ACTION_ERROR = "ERROR";
    String MEDIA_ACTION_HEARTBEAT = "HEARTBEAT";
    String MEDIA_ACTION_INIT = "INIT";
    String MEDIA_ACTION_PCT = "PCT";

    String MEDIA_STATUS_LIVE = "LIVE";
    String MEDIA_STATUS_VOD = "VOD";
}
