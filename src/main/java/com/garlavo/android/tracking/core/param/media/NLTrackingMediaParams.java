/*
 * Base for media-playback parameters: it stores media type, status and action under
 * underscore-prefixed keys and a publish point under ppt, while subclasses add fields for
 * channels, games and programs. The STATUS enum carries the int codes those subclasses store. The
 * three setPublishPoint overloads converge: a map becomes a JSONObject, the JSONObject becomes its
 * string form, and only that string reaches the base map.
 */
package com.garlavo.android.tracking.core.param.media;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NLTrackingMediaParams extends NLTrackingBasicParams
{
    static final String KEY_MEDIA_TYPE = "_mediaType";
    static final String KEY_MEDIA_STATUS = "_mediaStatus";
    static final String KEY_MEDIA_ACTION = "_mediaAction";

    static final String KEY_ID = "id";
    static final String KEY_NAME = "name";
    static final String KEY_PUBLISH_POINT = "ppt";


    private static final long serialVersionUID = 3631488350705982160L;

    public enum STATUS
    {
        UPCOMING(0),
        LIVE(1),
        DVR(2),
        FINAL(3),
        _FINAL(4);

        /*
        UPCOMING :goes before game start in live
        LIVE : goes in game start in live
        DVR : for vod
        FINAL : when the game ends for team game
        _FINAL : when the game ends for event game
        * */
        int status;

        STATUS(int status)
        {
            this.status = status;
        }
    }

    /**
     * Sets no keys, so the map starts empty.
     */
    public NLTrackingMediaParams()
    {
    }

    public NLTrackingMediaParams(String mediaType)
    {
        setMediaType(mediaType);
    }

    public NLTrackingMediaParams(String mediaType, String mediaStatus, String mediaAction)
    {
        setMediaType(mediaType);
        setMediaStatus(mediaStatus);
        setMediaAction(mediaAction);
    }

    public NLTrackingMediaParams setMediaType(String mediaType)
    {
        put(KEY_MEDIA_TYPE, mediaType);
        return this;
    }

    public NLTrackingMediaParams setMediaStatus(String mediaStatus)
    {
        put(KEY_MEDIA_STATUS, mediaStatus);
        return this;
    }

    public NLTrackingMediaParams setMediaAction(String mediaAction)
    {
        put(KEY_MEDIA_ACTION, mediaAction);
        return this;
    }

    public NLTrackingMediaParams setPublishPoint(JSONObject publishPoint)
    {
        // A null object stores a null value under ppt.
        return setPublishPoint(publishPoint == null ? null : publishPoint.toString());
    }

    public NLTrackingMediaParams setPublishPoint(String publishPoint)
    {
        put(KEY_PUBLISH_POINT, publishPoint);
        return this;
    }

    public NLTrackingMediaParams setPublishPoint(Map<String, String> publishPoint)
    {
        // Created lazily, so a null or empty map leaves it null and ppt ends up null rather than
        // "{}".
        JSONObject object = null;
        if (publishPoint != null)
        {
            for (Map.Entry<String, String> entry : publishPoint.entrySet())
            {
                if (object == null)
                    object = new JSONObject();
                try
                {
                    object.put(entry.getKey(), entry.getValue());
                } catch (JSONException e)
                {
                    // An entry whose put fails is printed and skipped; the remaining entries are
                    // still copied.
                    e.printStackTrace();
                }
            }
        }
        return setPublishPoint(object);
    }
}
