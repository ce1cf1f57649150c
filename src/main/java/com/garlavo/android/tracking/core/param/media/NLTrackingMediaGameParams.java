/*
 * Describes a game stream, adding identifiers, team names, start date, status and camera to the
 * media fields. The default constructor marks it EVENTGAME, while the three-argument one takes
 * type, status and action from the caller; setIsGame can switch the type afterwards.
 */
package com.garlavo.android.tracking.core.param.media;

public class NLTrackingMediaGameParams extends NLTrackingMediaParams
{
    static final String KEY_EXT_ID = "gameExtId";
    static final String KEY_HOME_TEAM_NAME = "homeTeamName";
    static final String KEY_AWAY_TEAM_NAME = "awayTeamName";
    static final String KEY_GAME_START_DATE = "gameStartDate";
    static final String KEY_GAME_STATUS = "gameStatus";
    static final String KEY_GAME_TYPE = "gameType";
    static final String KEY_CAMERA = "camera";

    private static final long serialVersionUID = 7579671477784083084L;

    public NLTrackingMediaGameParams()
    {
        super(MEDIA_TYPE_EVENTGAME);
    }

    /**
     * Unlike the default constructor, sets no media type of its own; a null mediaType stores the
     * key with a null value.
     */
    public NLTrackingMediaGameParams(String mediaType, String mediaStatus, String mediaAction)
    {
        super(mediaType, mediaStatus, mediaAction);
    }

    public NLTrackingMediaGameParams setId(String id)
    {
        put(KEY_ID, id);
        return this;
    }

    public NLTrackingMediaGameParams setExtId(String gameExtId)
    {
        put(KEY_EXT_ID, gameExtId);
        return this;
    }

    public NLTrackingMediaGameParams setName(String name)
    {
        put(KEY_NAME, name);
        return this;
    }

    public NLTrackingMediaGameParams setGameType(String gameType)
    {
        put(KEY_GAME_TYPE, gameType);
        return this;
    }

    public NLTrackingMediaGameParams setHomeTeamName(String homeTeamName)
    {
        put(KEY_HOME_TEAM_NAME, homeTeamName);
        return this;
    }

    public NLTrackingMediaGameParams setAwayTeamName(String awayTeamName)
    {
        put(KEY_AWAY_TEAM_NAME, awayTeamName);
        return this;
    }

    /**
     * Overwrites _mediaType: true gives TEAMGAME and false EVENTGAME, replacing whatever a
     * constructor set.
     */
    public NLTrackingMediaGameParams setIsGame(boolean isGame)
    {
        setMediaType(isGame ? MEDIA_TYPE_TEAMGAME : MEDIA_TYPE_EVENTGAME);
        return this;
    }

    public NLTrackingMediaGameParams setGameStartDate(String gameStartDate)
    {
        put(KEY_GAME_START_DATE, gameStartDate);
        return this;
    }

    /**
     * Stores the enum's int code rather than its name, so LIVE is stored as 1 and reads back
     * through getString as "1"; a null gameStatus throws NullPointerException when its field is
     * read.
     */
    public NLTrackingMediaGameParams setGameStatus(STATUS gameStatus)
    {
        put(KEY_GAME_STATUS, gameStatus.status);
        return this;
    }

    public NLTrackingMediaGameParams setCamera(String camera)
    {
        put(KEY_CAMERA, camera);
        return this;
    }
}
