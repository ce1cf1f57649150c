/*
 * Models one scheduled event parsed from JSON, holding team details, scores, timing and an integer
 * state gs. Helpers turn gs into a liveness check and a stream type, and turn the timestamps into
 * date strings. Other code can compare instances by id and check whether the user has access to
 * the event.
 */
package com.garlavo.android.sportsnet.bean.game;

import com.garlavo.common.util.DateUtil;
import com.garlavo.common.util.StringUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class Game implements Serializable {
    private static final long serialVersionUID = 4892981053404371376L;

    /**
     * The gs values: 0 is upcoming, 1 is live, 2 is final with DVR, and 3 is final with an
     * archived VOD.
     */
    public static final int GAME_IS_UPCOMING = 0;

    public static final int GAME_IS_LIVE = 1;

    public static final int GAME_IS_FINAL_DVR = 2;

    public static final int GAME_IS_FINAL_VOD = 3;

    public static final String GAME_STREAM_TYPE_LIVE = "live";

    public static final String GAME_STREAM_TYPE_DVR = "dvr";

    public static final String GAME_STREAM_TYPE_ARCHIVE = "archive";

    private String id;

    private String date;

    private String dateTimeGMT;

    private String endDateTimeGMT;

    private String logo;

    private boolean isGame;

    private String home_id;

    private String home_team;

    private String home_score;

    private String home_team_name;

    private String away_id;

    private String away_team;

    private String away_score;

    private String away_team_name;

    private String program_id;

    private int gs;

    private String sport;

    private String league;

    private String noAccess;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getDateTimeGMT() {
        return dateTimeGMT;
    }

    public String getEndDateTimeGMT() {
        return endDateTimeGMT;
    }

    public String getLogo() {
        return logo;
    }

    public boolean isGame() {
        return isGame;
    }

    public String getHomeId() {
        return home_id;
    }

    public String getHomeTeam() {
        return home_team;
    }

    public String getHomeScore() {
        return home_score;
    }

    public String getHomeTeamName() {
        return home_team_name;
    }

    public String getAwayId() {
        return away_id;
    }

    public String getAwayTeam() {
        return away_team;
    }

    public String getAwayScore() {
        return away_score;
    }

    public String getAwayTeamName() {
        return away_team_name;
    }

    public String getNoAccess() {
        return noAccess;
    }

    public String getProgramId() {
        return program_id;
    }

    public int getGs() {
        return gs;
    }

    public String getSport() {
        return sport;
    }

    public String getLeagueId() {
        return league;
    }

    public boolean isLive() {
        return gs == GAME_IS_LIVE;
    }

    public boolean hasAccess() {
        // Access is denied only when noAccess is exactly "true"; a blank, "false" or even "TRUE"
        // (the comparison is case-sensitive) grants access.
        return StringUtil.isBlankSpace(noAccess) || !"true".equals(noAccess);
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof Game) {
            Game other = (Game) o;
            // Identity is the id alone, so two copies of a game with different scores or states
            // still compare equal.
            isEqual = id.equals(other.getId());
        } else {
            // Object.equals compares references, so any non-Game argument yields false.
            isEqual = super.equals(o);
        }
        return isEqual;
    }

    /**
     * @return "yyyy-MM-dd"
     */
    public String getGameDate() {
        // Expects dateTimeGMT with milliseconds, for example "2014-03-01T19:30:00.000" becomes
        // "2014-03-01".
        Date date = DateUtil.parse(dateTimeGMT, "yyyy-MM-dd'T'HH:mm:ss.SSS");
        return DateUtil.format(date, "yyyy-MM-dd");
    }

    public String getGtType() {
        String state = null;
        // Upcoming (0) and any unlisted gs value fall through with no case, so the method returns
        // null for them.
        switch (gs) {
        case GAME_IS_LIVE:
            state = GAME_STREAM_TYPE_LIVE;
            break;
        case GAME_IS_FINAL_DVR:
            state = GAME_STREAM_TYPE_DVR;
            break;
        case GAME_IS_FINAL_VOD:
            state = GAME_STREAM_TYPE_ARCHIVE;
            break;
        }
        return state;
    }

    public String getVideoDescription() {
        String time = "";
        try {
            DateFormat format = DateUtil.createDateFormater("yyyy-MM-dd");
            // This parses the date field, not dateTimeGMT, and uses a pattern with a single
            // fractional-second digit.
            Date pageDate = DateUtil.parse(date, "yyyy-MM-dd'T'HH:mm:ss.S");
            if (format != null) {
                time = format.format(pageDate);
            }
        } catch (Exception e) {
        }
        // For example, id "42", away "A" and home "B" on "2014-03-01T19:00:00.0" give "42:A VS B
        // on 2014-03-01".
        return id + ":" + away_team_name + " VS " + home_team_name + " on " + time;
    }
}
