/*
 * Shows a paged list of games for the selected sport and league, one date window at a time, loaded
 * through a single reused ScheduleTask. The previous/next buttons, horizontal flings and the
 * league spinner all change the date or league field and call refresh, which resets the task to
 * page 1 and runs it. Scrolling to the list end calls nextPage, which appends the following page
 * behind a footer spinner. Two broadcast receivers, registered in onCreate and unregistered in
 * onDestroy, update the score-display flag and merge refreshed games into the adapter. Tapping a
 * game marks it selected, then either opens login on a phone without an account or hands the game
 * to requestUpdateContent.
 */
package com.garlavo.android.sportsnet.fragment.component.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.component.LoginActivity;
import com.garlavo.android.sportsnet.bean.CustomData;
import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.android.sportsnet.bean.game.GameSchedule;
import com.garlavo.android.sportsnet.bean.game.GameScoreBoard;
import com.garlavo.android.sportsnet.bean.game.Paging;
import com.garlavo.android.sportsnet.bean.sport.League;
import com.garlavo.android.sportsnet.bean.sport.Sport;
import com.garlavo.android.sportsnet.component.CheckGamesService;
import com.garlavo.android.sportsnet.component.LoadingHolder;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.component.adapter.GamesAdapter;
import com.garlavo.android.sportsnet.fragment.component.BaseSportContentFragment;
import com.garlavo.android.sportsnet.util.DateUtil;
import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.android.sportsnet.util.DialogUtil;
import com.garlavo.android.sportsnet.util.SettingsUtil;
import com.garlavo.android.sportsnet.widget.DialogSpinner;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.connection.util.ClearUriUtil;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.common.util.StringUtil;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.fragment.BaseFragment;

import java.util.Date;

public class SportsContentFragment extends BaseSportContentFragment implements View.OnClickListener,
        View.OnTouchListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Set to null in onDestroyView; onPostExecute checks it for null before some of its footer
     * work.
     */
    private ListView mSportsList;

    private TextView mEmptyView;

    private GestureDetector mDetector;

    private LoadingHolder mLoadingHolder;

    private GamesAdapter mSportsAdapter;

    /**
     * Taken from the last non-paging result. Stays null until the first load, and while both dates
     * are null reset asks for 100 games per page.
     */
    private String mPreviousDate;

    private String mNextDate;

    private TextView mDateTipsView;

    private DialogSpinner mLeagueSpinner;

    private LeaguesDropdownAdapter mLeaguesDropdownAdapter;

    private ScheduleTask mScheduleTask;

    /**
     * Sent as the "date" feed parameter. It is null on the first load, and a button tap before any
     * result arrives copies a null date into it.
     */
    private String mCurrentDate;

    /**
     * League id from the spinner's last selection, sent as "lid".
     */
    private String mCurrentLid;

    /**
     * Written by ScheduleTask.reset. It is empty when the all-sports entry is selected.
     */
    private String mSid;

    private View mListLoadingContainer, mListLoadingView;

    private Animation mListViewLoadingAnimation;

    private BroadcastReceiver mScoreChangedReceiver;

    private BroadcastReceiver mCheckGamesReceiver;

    private AdView mAdView;

    /**
     * Adapter count taken just before the last page request. onScroll only asks for more once the
     * list total has grown past it; reset sets it back to 0.
     */
    private int mPreviousTotal = 0;

    /**
     * Shared with the adapter. It carries the display-scores flag and the highlighted game id.
     */
    private GamesAdapter.GamesContext mGamesContext;

    @Override
    protected int getLayout() {
        return R.layout.comp_content_sports;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Settings score changed receiver.
        if (mScoreChangedReceiver == null) {
            // Fires when the score-display setting changes. It rereads the setting and redraws the
            // rows, and it does nothing until the view has created the context.
            mScoreChangedReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mGamesContext != null) {
                        mGamesContext.setDisplayScore(SettingsUtil.isDisplayScores(context));
                        if (mSportsAdapter != null) {
                            mSportsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };
            // Registered on the activity, so onDestroy must unregister it from the same activity.
            getActivity().registerReceiver(mScoreChangedReceiver,
                    new IntentFilter(Extras.key(K.BROADCAST.ACTION_SCORE_CHANGED)));
        }

        //Settings check games receiver.
        if (mCheckGamesReceiver == null) {
            mCheckGamesReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // The board travels under the same extras key the item tap uses for a
                            // single game; its games are merged into the rows already shown.
                            GameScoreBoard board = (GameScoreBoard) bundle.getSerializable(Extras.key(K.SPORT.GAME));
                            if (board != null) {
                                if (mSportsAdapter != null) {
                                    mSportsAdapter.refreshGames(board.getGames());
                                }
                            }
                        }
                    }
                }
            };
            getActivity().registerReceiver(mCheckGamesReceiver,
                    new IntentFilter(Extras.key(K.BROADCAST.ACTION_SCHEDULE_REFRESH)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On phones the highlighted game is cleared each time the fragment resumes.
        if (DeviceUtil.isPhone(getActivity())) {
            if (mGamesContext != null) {
                mGamesContext.setSelectedGameId(null);
            }
            mSportsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onFinishCreateView(View view, Bundle savedInstanceState) {
        super.onFinishCreateView(view, savedInstanceState);

        mDetector = new GestureDetector(getActivity(), mGestureListener);

        // Inflated without a parent, so the footer's layout params come from the ListView once it
        // is added.
        mListLoadingContainer = getActivity().getLayoutInflater().inflate(R.layout.comp_sports_listview_more_loading, null, false);
        mListLoadingView = mListLoadingContainer.findViewById(R.id.list_loading);
        mListViewLoadingAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.comp_loading);
        // The footer stays hidden until a page request shows it.
        stopListMoreLoading();

        mSportsList = (ListView) view.findViewById(R.id.comp_content_sports_list);
        mSportsList.setOnItemClickListener(this);
        // Added before setAdapter, because older ListView versions reject footers added
        // afterwards. Passing false makes the footer not selectable.
        mSportsList.addFooterView(mListLoadingContainer, null, false);
        mGamesContext = new GamesAdapter.GamesContext(SettingsUtil.isDisplayScores(getActivity()));
        // getGamesContext returns the context created on the line above.
        mSportsAdapter = new GamesAdapter(getActivity(), getGamesContext(), getImageTaskContext());
        mSportsList.setAdapter(mSportsAdapter);
        mSportsList.setOnScrollListener(this);
        mSportsList.setOnTouchListener(this);

        mEmptyView = (TextView) view.findViewById(R.id.comp_content_sports_list_empty);
        mEmptyView.setOnTouchListener(this);

        view.findViewById(R.id.comp_game_calendar_previous).setOnClickListener(this);
        view.findViewById(R.id.comp_game_calendar_next).setOnClickListener(this);

        mDateTipsView = (TextView) view.findViewById(R.id.comp_game_calendar_date);

        mLeagueSpinner = (DialogSpinner) view.findViewById(R.id.comp_game_leagues_name);
        // Element 0 of the stored selection is the sport id.
        String selectedSportId = SettingsUtil.getSelectedSport(getActivity())[0];
        Sport sport = CustomData.getCurrentInstance().getSelectedSport(selectedSportId);
        if (sport != null) {
            League[] leagues = sport.getAllLeagues(getString(R.string.ALL_LEAGUE_NAME));
            if (leagues != null && leagues.length > 0) {
                mLeagueSpinner.setVisibility(View.VISIBLE);
                mLeaguesDropdownAdapter = new LeaguesDropdownAdapter(leagues);
                mLeagueSpinner.setAdapter(mLeaguesDropdownAdapter);
                // The first entry, built from the all-leagues label, is selected up front.
                mLeagueSpinner.selectIndex(0);
            } else {
                mLeagueSpinner.setVisibility(View.GONE);
            }
        }

        mLoadingHolder = new LoadingHolder(view);
        // First load. Both dates are still null, so it uses a page size of 100.
        refresh(null);

        //Start check games schedule service.
        CheckGamesService checkGamesService = CheckGamesService.getInstance();
        checkGamesService.startCheck();
    }

    @Override
    public void onDestroyView() {
        mSportsList = null;
        // Destroying the task keeps its callbacks from touching the list views after they are
        // gone.
        if (mScheduleTask != null) {
            mScheduleTask.destroy();
            mScheduleTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mSportsAdapter = null;
        if (mScheduleTask != null) {
            mScheduleTask.destroy();
            mScheduleTask = null;
        }
        if (mScoreChangedReceiver != null) {
            getActivity().unregisterReceiver(mScoreChangedReceiver);
            mScoreChangedReceiver = null;
        }
        if (mCheckGamesReceiver != null) {
            getActivity().unregisterReceiver(mCheckGamesReceiver);
            mCheckGamesReceiver = null;
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Any other view falls through and reloads the current date.
        switch (view.getId()) {
            case R.id.comp_game_calendar_previous:
                mCurrentDate = mPreviousDate;
                break;

            case R.id.comp_game_calendar_next:
                mCurrentDate = mNextDate;
                break;

            default:
                break;
        }

        refresh(null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Game selectedGame = (Game) mSportsAdapter.getItem(position);
        // On phones a tap on an upcoming game is ignored and leaves the selection unchanged.
        if (DeviceUtil.isPhone(getActivity()) && selectedGame.getGs() == Game.GAME_IS_UPCOMING) {
            return;
        }

        if (mGamesContext != null) {
            mGamesContext.setSelectedGameId(selectedGame.getId());
        }
        mSportsAdapter.notifyDataSetChanged();

        //Phone without login goes to the login screen.
        if (DeviceUtil.isPhone(getActivity()) && !SportsNetAccountService.getInstance().isAccountLogin()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Bundle content = new Bundle();
            content.putSerializable(Extras.key(K.SPORT.GAME), selectedGame);
            requestUpdateContent(content);
        }
    }

    @Override
    public void onAccountStateChanged(boolean isLogined, boolean isKickOut) {
        if (isKickOut && !isPaused()) {
            DialogUtil.showMessage(getActivity(), R.string.ACCOUNT_CODE_KICK_OUT);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns true only when the detector consumed the gesture (a qualifying fling). Otherwise
        // the list and the empty view keep their own scrolling and taps.
        return mDetector.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for the next page once the last row is visible and the list has grown since the
        // last request. Example: total 20, visible 8, first 12 gives 20 - 8 = 12 <= 12, 20 > 0 and
        // 20 > 8, so nextPage runs. nextPage itself drops repeats while a load is pending.
        if (totalItemCount > mPreviousTotal && ((totalItemCount - visibleItemCount) <= firstVisibleItem) &&
                (visibleItemCount != 0 && totalItemCount > visibleItemCount)) {
            mScheduleTask.nextPage();
        }
    }

    private void refresh(String gid) {
        if (mScheduleTask == null) {
            mScheduleTask = new ScheduleTask();
        }
        // The task is reused. execute drops a load in flight and starts the new one.
        mScheduleTask.reset(gid);
        mScheduleTask.execute();
    }

    private void startListMoreLoading() {
        mListLoadingContainer.setVisibility(View.VISIBLE);
        mListLoadingView.setVisibility(View.VISIBLE);
        // Clearing first restarts the animation if it was already running.
        mListLoadingView.clearAnimation();
        mListLoadingView.startAnimation(mListViewLoadingAnimation);
    }

    private void stopListMoreLoading() {
        mListLoadingContainer.setVisibility(View.GONE);
        mListLoadingView.setVisibility(View.GONE);
        mListLoadingView.clearAnimation();
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        // Measured in pixels along x, because it is compared with MotionEvent.getX differences.
        private static final int SWIPE_MIN_DISTANCE = 160;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isFling = false;
            // Right-to-left fling moves to the next date window. Example: x from 500 to 300 at
            // -900 px/s gives 200 > 160 and 900 > 200, so it moves forward. Left-to-right moves
            // back.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                mCurrentDate = mNextDate;
                isFling = true;
                refresh(null);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                mCurrentDate = mPreviousDate;
                isFling = true;
                refresh(null);
            }

            return isFling;
        }
    };

    private class LeaguesDropdownAdapter extends DialogSpinner.DropdownAdapter<League> {

        public LeaguesDropdownAdapter(League[] data) {
            super(data);
        }

        @Override
        protected String getText(League data) {
            return data.getName();
        }

        @Override
        protected void onItemSelected(League data) {
            if (data != null) {
                mCurrentLid = data.getId();
                refresh(null);
            }
        }
    }

    private class ScheduleTask extends BaseFragment.BaseTask<GameSchedule> {

        /**
         * Sent as "gid"; every refresh in this class passes null.
         */
        private String mGid;

        /**
         * 1-based page number. nextPage raises it, and a failed page request lowers it again.
         */
        private int mCurrentPn = 1;

        private int mPageSize;

        /**
         * True from reset or nextPage until onPostExecute or onError. It blocks overlapping page
         * requests.
         */
        private boolean mIsLoading;

        /**
         * True for later pages, so the adapter appends rows instead of replacing them.
         */
        private boolean mIsAttach;

        /**
         * Page count from the last result. reset does not clear it.
         */
        private Paging mPaging;

        /**
         * Chooses the footer spinner over the full loading overlay. It also keeps the date header
         * and the previous/next dates unchanged while pages are appended.
         */
        private boolean mIsGettingPaging;

        public void reset(String gid) {
            // Also while a request is in flight: the execute() that follows drops it, so the new
            // date, league or gid loads from page 1 with fresh flags.
            String[] sportValueAndLabel = SettingsUtil.getSelectedSport(getActivity());
            if (sportValueAndLabel != null && sportValueAndLabel.length > 0) {
                // The all-sports id maps to an empty sid.
                mSid = sportValueAndLabel[0].equals(Sport.ID_ALL_SPORTS) ? "" : sportValueAndLabel[0];
            }

            mIsAttach = false;
            mIsLoading = true;
            mIsGettingPaging = false;
            mGid = gid;
            mCurrentPn = 1;

            // Restarting at 0 lets onScroll's growth check fire again for the new list.
            mPreviousTotal = 0;

            // The page size comes from the "pageSize" config value, with 20 as the default.
            mPageSize = ParseUtil.parseInt(ConfigManager.getValue("pageSize"), 20);
            if (mPreviousDate == null && mNextDate == null) {
                mPageSize = 100;
            }
        }

        public void nextPage() {
            // Example: with 3 total pages and mCurrentPn at 3, no request is made.
            if (mIsLoading || (mPaging != null && mCurrentPn >= mPaging.getTotalPages())) {
                return;
            }

            mPreviousTotal = mSportsAdapter.getCount();
            mIsAttach = true;
            mIsGettingPaging = true;
            mIsLoading = true;
            mCurrentPn++;

            // A fresh execute is only started when no request is running.
            if (!isTaskRunning()) {
                execute();
            }
        }

        @Override
        protected boolean onPreExecute(boolean auto) {
            if (!mIsGettingPaging) {
                mLoadingHolder.showLoading();
            } else {
                //Show list view loading animation.
                startListMoreLoading();
            }

            return true;
        }

        @Override
        protected GameSchedule doInBackground() throws NotFoundException, ConnectionException, ParserException {
            // Fills the "scrollFeedUrl"-style config template "scheduleFeedUrl" with the current
            // sport, league, gid, date, page and size. The lid, gid and date values may be null.
            String url = ConfigManager.getValue("scheduleFeedUrl", null,
                    new String[]{"sid", mSid},
                    new String[]{"lid", mCurrentLid},
                    new String[]{"gid", mGid},
                    new String[]{"date", mCurrentDate},
                    new String[]{"pn", String.valueOf(mCurrentPn)},
                    new String[]{"ps", String.valueOf(mPageSize)}
            );

            // The URL is passed through ClearUriUtil.clearUri and then parsed into a new
            // GameSchedule.
            url = ClearUriUtil.clearUri(url);

            return CommonParser.parse(url, new GameSchedule());
        }

        @Override
        protected void onError(TaskError error, boolean auto) {
            mIsLoading = false;
            // A failed next page is asked for again at the next scroll.
            if (mIsGettingPaging) {
                mCurrentPn--;
            }

            // A connection error gets the failed-loading text; any other error gets the no-data
            // text.
            String emptyTips = getString(R.string.GAME_NO_DATA);
            if (error == TaskError.CONNECTION_ERROR) {
                emptyTips = getString(R.string.GAME_FAILED_LOADING_DATA);
            }
            // With no rows shown, the message becomes the empty view. If rows are already shown,
            // they stay and the message is shown briefly.
            if (mSportsAdapter.isEmpty()) {
                mEmptyView.setText(emptyTips);
                mSportsAdapter.reset(null, false);
                mSportsList.setEmptyView(mEmptyView);
                mLoadingHolder.hideLoading();
            } else {
                //Show error tips.
                mLoadingHolder.hideMessageDelayed(emptyTips, LoadingHolder.DEFAULT_MESSAGE_DELAY_MILLIS);
            }

            stopListMoreLoading();
        }

        @Override
        protected void onPostExecute(GameSchedule result, boolean auto) {
            mIsLoading = false;

            if (result != null) {
                Game[] games = result.getSchedule();
                mPaging = result.getPaging();
                if (games != null) {
                    // The games either replace the rows (page 1) or are appended to them (later
                    // pages).
                    mSportsAdapter.reset(games, mIsAttach);
                    //First page.
                    if (!mIsAttach) {
                        // A footer removed on an earlier last page is added back, so a new date or
                        // league can page again. The adapter is then set again after the footer
                        // change.
                        if (mSportsList != null && mSportsList.getFooterViewsCount() == 0) {
                            mSportsList.addFooterView(mListLoadingContainer, null, false);
                            //Stop list view loading.
                            stopListMoreLoading();
                        }
                        mSportsList.setAdapter(mSportsAdapter);
                    }

                    // Only full reloads reset the empty text and jump to today's games.
                    if (!mIsGettingPaging) {
                        mEmptyView.setText(getString(R.string.GAME_NO_DATA));
                        mSportsList.setEmptyView(mEmptyView);

                        //Scroll to current date.
                        int position = scrollToTodaySchedule(result.getCurrentDate(), result.getPreviousDate(), result.getNextDate(), games);
                        if (position != -1) {
                            mSportsList.setSelection(position);
                        }
                    }
                }

                // The date header and the previous/next dates are recorded only on full reloads,
                // so appending pages never shifts the date window.
                if (!mIsGettingPaging) {
                    String dateInfo = result.getStartDate() + " - " + result.getEndDate();

                    //Set date time info.
                    if (mDateTipsView != null) {
                        mDateTipsView.setText(dateInfo);
                    }

                    //Record pre and next date.
                    mPreviousDate = result.getPreviousDate();
                    mNextDate = result.getNextDate();
                }

                // Once the last page has arrived the footer is removed, so no further spinner
                // appears at the end.
                if (mPaging != null && mCurrentPn >= mPaging.getTotalPages()) {
                    if (mSportsList != null) {
                        mSportsList.removeFooterView(mListLoadingContainer);
                    }
                }

                mLoadingHolder.hideLoading();
            } else {
                // A null result keeps the current rows and only shows the no-data message briefly.
                mLoadingHolder.hideMessageDelayed(getString(R.string.GAME_NO_DATA), LoadingHolder.DEFAULT_MESSAGE_DELAY_MILLIS);
            }

            if (mIsGettingPaging) {
                //Stop list view loading.
                stopListMoreLoading();
            }
        }

        /**
         * Returns the index of the first game whose date part before "T" equals that of
         * currentDate. Only values that split into exactly two parts count. It returns -1 when
         * currentDate lies outside the previous..next window or no game matches.
         */
        private int scrollToTodaySchedule(String currentDate, String previousDate, String nextDate, Game[] games) {
            boolean isContainsTodaySchedule = isContainsCurrentDate(currentDate, previousDate, nextDate);
            if (!isContainsTodaySchedule) {
                return -1;
            }

            int result = -1;
            if (games != null && !StringUtil.isBlankSpace(currentDate)) {
                for (int i = 0; i < games.length; i++) {
                    String[] gameStartDate = games[i].getDate().split("T");
                    String[] currDate = currentDate.split("T");

                    if (gameStartDate != null && gameStartDate.length == 2 &&
                            currDate != null && currDate.length == 2) {

                        if (gameStartDate[0].equals(currDate[0])) {
                            result = i;
                            break;
                        }
                    }
                }
            }

            return result;
        }

        /**
         * previousDate and nextDate are parsed as month/day/year, and currentDate as an ISO-style
         * timestamp with milliseconds. Since before and after are strict, a date equal to either
         * bound counts as inside.
         */
        private boolean isContainsCurrentDate(String currentDate, String previousDate, String nextDate) {
            Date preDate = DateUtil.parse(previousDate, "MM/dd/yyyy");
            Date nextDay = DateUtil.parse(nextDate, "MM/dd/yyyy");
            Date currDate = DateUtil.parse(currentDate, "yyyy-MM-dd'T'HH:mm:ss.SSS");
            if (currDate.before(preDate) || currDate.after(nextDay)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Creates the context lazily from the current score setting when none exists yet.
     */
    private GamesAdapter.GamesContext getGamesContext() {
        if (mGamesContext == null) {
            mGamesContext = new GamesAdapter.GamesContext(SettingsUtil.isDisplayScores(getActivity()));
        }
        return mGamesContext;
    }
}
