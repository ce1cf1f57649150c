/*
 * Singleton Runnable that polls the game-state feed on a LooperThread, and initialize must run
 * before startCheck because it creates the thread and the id array. Each run requests the check
 * URL built from the current live, upcoming and final id lists. When the server says the user is
 * logged out while the account service says logged in, it ends the session and broadcasts a
 * kick-out. On a refresh code, on the first run, or once about 30 minutes have built up, it
 * reloads the scoreboard, broadcasts it and regroups the ids. It then reposts itself after the
 * session interval, and any exception stops the polling.
 */
package com.garlavo.android.sportsnet.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.android.sportsnet.bean.game.GameScoreBoard;
import com.garlavo.android.sportsnet.bean.sport.CheckGamesResult;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.component.LooperThread;
import com.garlavo.common.connection.util.ClearUriUtil;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.common.util.StringUtil;
import com.garlavo.framework.application.config.ConfigManager;

public class CheckGamesService implements Runnable {
    /**
     * time after which the scoreboard is reloaded (ms)
     */
    private static final int SCOREBOARD_REFRESH_TIME = 30 * 60 * 1000;

    /**
     * LooperThread
     */
    private LooperThread mLooperThread;

    /**
     * Context
     */
    private Context mContext;

    /**
     * refresh interval(ms)
     */
    private int mSessionInterval;

    /**
     * refresh ids:lids,pids,oids
     */
    private String[] mRefreshIds;

    /**
     * isCheck
     */
    private boolean mIsCheck;

    /**
     * CheckGames Instance
     */
    private static CheckGamesService sService;

    /**
     * stop the check
     */
    private boolean mIsStopedCheck;

    /**
     * time to refresh ScoreBoard
     */
    private int mRefreshScoreboard = -1;

    private SportsNetAccountService mAccountService;

    /**
     * Lazily creates the one shared instance; every caller shares its state.
     */
    public static CheckGamesService getInstance() {
        if (sService == null) {
            sService = new CheckGamesService();
        }
        return sService;
    }

    @Override
    public void run() {
        try {
            CheckGamesResult checkGamesResult = new CheckGamesResult();
            String checkUrl = getCheckGameUrl();
            CommonParser.parse(checkUrl, checkGamesResult);

            if (null != checkGamesResult) {
                // Fires only when the local account is logged in and the server reports otherwise;
                // ISKICKOUT tells receivers such as PageHolder that the logout was forced.
                if (mAccountService.isAccountLogin() && !checkGamesResult.isLoggedIn()) {
                    // Need to remove the current user session.
                    mAccountService.doSessionTimeOut(mContext);

                    // add broadcast : ACTION_ACCOUNT_STATE_CHANGED
                    Intent intentBroadcast = new Intent(Extras.key(K.BROADCAST.ACTION_ACCOUNT_STATE_CHANGED));
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(Extras.key(K.LOGIN.ISLOGIN), false);
                    bundle.putBoolean(Extras.key(K.LOGIN.ISKICKOUT), true);
                    intentBroadcast.putExtras(bundle);
                    mContext.sendBroadcast(intentBroadcast);
                }

                // resetIds
                if (checkGamesResult.isRefresh() || -1 == mRefreshScoreboard || mRefreshScoreboard > SCOREBOARD_REFRESH_TIME) {
                    String scoreboarUrl = ConfigManager.getValue("scoreboardFeedUrl");
                    GameScoreBoard gameScoreBoard = new GameScoreBoard();

                    CommonParser.parse(scoreboarUrl, gameScoreBoard);

                    Game[] games = gameScoreBoard.getGames();

                    // The broadcast is skipped for an empty scoreboard, but resetIds below still
                    // runs and clears all three id lists.
                    if (games != null && games.length > 0) {
                        // add broadcast : ACTION_SCHEDULE_REFRESH
                        Intent intentBroadcast = new Intent(Extras.key(K.BROADCAST.ACTION_SCHEDULE_REFRESH));

                        Bundle bundle = new Bundle();
                        bundle.putSerializable(Extras.key(K.SPORT.GAME), gameScoreBoard);
                        intentBroadcast.putExtras(bundle);
                        mContext.sendBroadcast(intentBroadcast);
                    }

                    // from checkGames
                    String currentDate = checkGamesResult.getCurrentDate();
                    if (!StringUtil.isBlankSpace(currentDate)) {
                        resetIds(games, currentDate);
                    }

                    if (mRefreshScoreboard > SCOREBOARD_REFRESH_TIME) {
                        mRefreshScoreboard = 0;
                    }
                }
            }

            mRefreshScoreboard += mSessionInterval;
            // set next check time
            mLooperThread.getHandler().removeCallbacks(this);
            mLooperThread.getHandler().postDelayed(this, mSessionInterval);
        } catch (Exception e) {
            e.printStackTrace();
            // Polling then stays off until startCheck or resumeCheckIfStoped is called.
            endCheck();
        }
    }

    /**
     * start Check
     *
     * @param isCheck
     */
    public void scheduleCheck(boolean isCheck) {
        // Only records the flag; it takes effect when initialize next runs.
        mIsCheck = isCheck;
    }

    /**
     * initialize
     *
     * @param context
     */
    public void initialize(Context context) {
        mAccountService = SportsNetAccountService.getInstance();
        // Falls back to 60 seconds when the config value is missing or cannot be parsed; the value
        // is stored in milliseconds.
        int checkInterval = 60;
        try {
            checkInterval = ParseUtil.parseInt((String) mAccountService.getAccountConfig().getParams()
                    .get("sessionPollInterval"), 60);
        } catch (Exception e) {
        }
        mSessionInterval = checkInterval * 1000;
        // The thread is reused when initialize is called again.
        if (null == mLooperThread) {
            mLooperThread = new LooperThread(null);
        }
        // Slot 0 holds live ids, slot 1 upcoming and slot 2 final DVR ids, matching the lids, pids
        // and oids URL parameters.
        mRefreshIds = new String[3];
        mContext = context;
        if (mIsCheck) {
            startCheck();
        }
    }

    /**
     * resume the check if it was stopped
     */
    public void resumeCheckIfStoped() {
        // mIsStopedCheck is set by endCheck, including the call made after a failed run.
        if (mIsStopedCheck) {
            startCheck();
        }
    }

    /**
     * startCheck
     */
    public void startCheck() {
        // Clearing the ids and the timer makes the first run poll with empty lists and reload the
        // scoreboard.
        mRefreshIds[0] = mRefreshIds[1] = mRefreshIds[2] = "";
        mRefreshScoreboard = -1;
        mLooperThread.getHandler().removeCallbacks(this);
        mLooperThread.getHandler().post(this);
        mIsStopedCheck = false;
    }

    /**
     * endCheck
     */
    public void endCheck() {
        mIsStopedCheck = true;
        // The null check lets this run before initialize has created the thread.
        if (null != mLooperThread) {
            mLooperThread.getHandler().removeCallbacks(this);
        }
    }

    private String getCheckGameUrl() {

        // Fills the configured URL template with the three comma-joined id lists, and the result
        // then goes through clearUri.
        String checkUrl = ConfigManager.getValue("checkGamesStateUrl", null, new String[]{"lids", mRefreshIds[0]},
                new String[]{"pids", mRefreshIds[1]}, new String[]{"oids", mRefreshIds[2]});

        checkUrl = ClearUriUtil.clearUri(checkUrl);

        return checkUrl;
    }

    private void resetIds(Game[] games, String currentDate) {
        // A null or empty scoreboard clears all three lists, so the next check sends no ids.
        if (games == null || games.length == 0) {
            mRefreshIds[0] = mRefreshIds[1] = mRefreshIds[2] = "";
            return;
        }

        String lids = "";
        String pids = "";
        String oids = "";

        String gameDate;
        currentDate = getDate(currentDate);
        for (Game game : games) {
            gameDate = getDate(game.getDate());

            // Only games on the server's current day are grouped; a game whose date lacks a single
            // 'T' gives null here and is skipped.
            if (!currentDate.equals(gameDate)) {
                continue;
            }
            // group the game ids by game state
            if (game.getGs() == Game.GAME_IS_LIVE) {
                // Joins ids with commas, so ids 5 then 9 give "5,9"; the first id is added without
                // a leading comma.
                lids = lids + (lids == "" ? "" : ",") + game.getId();
            } else if (game.getGs() == Game.GAME_IS_UPCOMING) {
                pids = pids + (pids == "" ? "" : ",") + game.getId();
            } else if (game.getGs() == Game.GAME_IS_FINAL_DVR) {
                oids = oids + (oids == "" ? "" : ",") + game.getId();
            }
        }

        mRefreshIds[0] = lids;
        mRefreshIds[1] = pids;
        mRefreshIds[2] = oids;
    }

    /**
     * Returns the part before 'T', so "dayTtime" gives "day"; a blank value or one that does not
     * split into exactly two parts gives null.
     */
    private String getDate(String date) {
        String returnDate = null;
        if (!StringUtil.isBlankSpace(date)) {
            String times[] = date.trim().split("T");
            if (null != times && times.length == 2) {
                returnDate = times[0];
            }
        }
        return returnDate;
    }

}
