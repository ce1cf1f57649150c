/*
 * Shows a live channel stream above a programme guide for one selected day. The day is held in
 * mCurrentDate; the previous and next buttons and horizontal flings on the list or its empty view
 * shift it by one day and call refreshEpg, which reuses a single EpgTask, loads it with the
 * zero-padded year, month and day and runs it. EpgTask fetches the guide feed from a configured
 * URL, wraps the returned array into an object, and either fills the adapter or shows a no-data or
 * failed-loading message. The stream is opened by LivePPTTask, which looks up the configured
 * channel's play path and hands it to VideoHolder after user and auth checks on resume or login.
 */
package com.garlavo.android.sportsnet.fragment.component.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.bean.ChannelPPT;
import com.garlavo.android.sportsnet.bean.Epgs;
import com.garlavo.android.sportsnet.component.LoadingHolder;
import com.garlavo.android.sportsnet.component.VideoHolder;
import com.garlavo.android.sportsnet.fragment.component.BaseSportContentFragment;
import com.garlavo.android.sportsnet.util.DateUtil;
import com.garlavo.android.sportsnet.util.DialogUtil;
import com.garlavo.android.sportsnet.util.ExceptionUtil;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.JSONParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.fragment.BaseFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LiveContentFragment extends BaseSportContentFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * The guide day, starting at the current date in the US locale; it is changed only through add
     * on DAY_OF_YEAR, so stepping past a month's last day rolls into the next month.
     */
    private Calendar mCurrentDate;

    private TextView mEmptyView, mDateTipsView, mMessageText, mSignIn;
    private GestureDetector mDetector;
    private LoadingHolder mLoadingHolder;
    private VideoHolder mVideoHolder;

    private ListView mEpgListView;
    private EpgAdapter mEpgAdapter;

    private EpgTask mEpgTask;
    private LivePPTTask mLivePPTTask;
    private AdView mAdView;

    /**
     * Compared with the guide day's day of year to decide whether a loaded guide is passed on
     * through requestUpdateContent.
     */
    private int mTodayDayOfYear;
    private String mLivePath;
    /**
     * Makes sure the live description is passed to requestUpdateContent at most once for this
     * fragment instance.
     */
    private boolean mIsRefreshedLiveInfo;
    /**
     * Only flings are acted on; every other callback returns false or does nothing, so taps and
     * scrolls still reach the list.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        // A fling counts only if it travels more than 160 pixels horizontally and moves faster
        // than 200 pixels per second; a finger going from x 400 to x 200 at 500 px/s is a left
        // swipe and moves to the next day.
        private static final int SWIPE_MIN_DISTANCE = 160;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean consumed = true;
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left swipe:
                // after
                mCurrentDate.add(Calendar.DAY_OF_YEAR, 1);
                refreshEpg();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // right swipe:
                // prev
                mCurrentDate.add(Calendar.DAY_OF_YEAR, -1);
                refreshEpg();
            } else {
                consumed = false;
            }
            // Returning false for flings that are too short or too slow leaves the event to the
            // list.
            return consumed;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };

    @Override
    protected int getLayout() {
        return R.layout.page_content_live;
    }

    @Override
    protected void onFinishCreateView(View rootView, Bundle savedInstanceState) {
        mDetector = new GestureDetector(getActivity(), mGestureListener);
        mEpgListView = (ListView) rootView.findViewById(R.id.comp_content_live_list);
        mSignIn = (TextView) rootView.findViewById(R.id.bt_sign_in);
        mMessageText = (TextView) rootView.findViewById(R.id.m_message_text);
        mMessageText.setVisibility(View.GONE);

        mEpgAdapter = new EpgAdapter();
        mEpgListView.setAdapter(mEpgAdapter);
        // Touches on both the list and the empty view go to the gesture detector, so day swipes
        // work whether or not the day has entries.
        mEpgListView.setOnTouchListener(this);

        rootView.findViewById(R.id.comp_game_calendar_previous).setOnClickListener(this);
        rootView.findViewById(R.id.comp_game_calendar_next).setOnClickListener(this);

        mEmptyView = (TextView) rootView.findViewById(R.id.comp_content_live_list_empty);
        mEmptyView.setOnTouchListener(this);

        mCurrentDate = DateUtil.getCurrCalendar(Locale.US);
        mDateTipsView = (TextView) rootView.findViewById(R.id.comp_game_calendar_date);

        mLoadingHolder = new LoadingHolder(rootView);
        mVideoHolder = new VideoHolder(getActivity(), getTaskContext(), rootView);

        // Loads the guide for the starting day as soon as the view exists.
        refreshEpg();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The live stream is opened only when both the user check and the authorization check
        // pass.
        if (mVideoHolder.checkUser(true) && mVideoHolder.checkAuth()) {
            openVideo();
        }
    }

    @Override
    public void onDestroyView() {
        // The guide task is destroyed and dropped with the view; refreshEpg creates a new one when
        // the guide is next loaded.
        if (mEpgTask != null) {
            mEpgTask.destroy();
            mEpgTask = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mEpgTask != null) {
            mEpgTask.destroy();
            mEpgTask = null;
        }

        // The stream task lives for the whole fragment, so it is destroyed only here.
        if (mLivePPTTask != null) {
            mLivePPTTask.destroy();
            mLivePPTTask = null;
        }

        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onAccountStateChanged(boolean isLogin, boolean isKickOut) {
        // A kick-out shows a message and the login button; a logged-out user also gets the login
        // button, while a logged-in, authorized user has the sign-in button hidden and the stream
        // opened.
        if (isKickOut) {
            DialogUtil.showMessage(getActivity(), R.string.ACCOUNT_CODE_KICK_OUT);
            mVideoHolder.showLoginBtn(true);
        }
        if (!isLogin) {
            mVideoHolder.showLoginBtn(true);
        } else if (mVideoHolder.checkAuth()) {
            mSignIn.setVisibility(View.GONE);
            openVideo();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view leave days at 0, so the guide is reloaded for the same day.
        int days = 0;
        switch (v.getId()) {
            case R.id.comp_game_calendar_previous:
                days = -1;
                break;
            case R.id.comp_game_calendar_next:
                days = 1;
                break;
        }

        mCurrentDate.add(Calendar.DAY_OF_YEAR, days);
        refreshEpg();
    }

    @Override
    public boolean isFullScreen() {
        return mVideoHolder != null ? mVideoHolder.isFullScreen() : super.isFullScreen();
    }

    @Override
    public void exitFullScreen() {
        if (mVideoHolder != null) {
            mVideoHolder.setFullScreen(false);
        }
    }

    /**
     * Any running stream task is destroyed and then run again on the same instance; a new task,
     * and with it a fresh read of the channel id from config, is created only the first time.
     */
    private void openVideo() {
        if (mLivePPTTask != null) {
            mLivePPTTask.destroy();
        }

        if (mLivePPTTask == null) {
            mLivePPTTask = new LivePPTTask(ConfigManager.getValue("channelId"));
        }

        mLivePPTTask.execute();
    }

    /**
     * One guide task is reused; reset must come before execute so the run uses the newly selected
     * day, and the date label is updated to match.
     */
    private void refreshEpg() {
        if (mEpgTask == null) {
            mEpgTask = new EpgTask();
        }

        // Calendar.MONTH counts from zero, so one is added; March is MONTH 2 and is sent as 3,
        // which reset pads to "03".
        mEpgTask.reset(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH) + 1,
                mCurrentDate.get(Calendar.DAY_OF_MONTH));

        if (mDateTipsView != null) {
            String date = DateUtil.format(mCurrentDate.getTime(), getString(R.string.ITEM_EPG_SELECTOR_DATE_FORMAT), Locale.US);
            mDateTipsView.setText(date);
        }

        mEpgTask.execute();
    }

    private class EpgAdapter extends BaseAdapter {
        /**
         * Null until reset is called, so the list shows no rows and getItem returns null.
         */
        private Epgs.Epg[] mEpgs;
        private final DateFormat mDateFormater = DateUtil.createDateFormater(getString(R.string.ITEM_EPG_DATE_FORMAT),
                Locale.US);
        private final DateFormat mDateParser = DateUtil.createDateParser("yyyy-MM-dd'T'HH:mm:ss.SSS");
        /**
         * One scratch calendar is reused for every time conversion in this adapter.
         */
        private Calendar mCalendar = DateUtil.getCurrCalendar(Locale.US);

        public void reset(Epgs.Epg[] epgs) {
            mEpgs = epgs;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mEpgs != null ? mEpgs.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mEpgs != null ? mEpgs[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_live_epg, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            Epgs.Epg epg = mEpgs[position];

            // The start time is the entry's start; the end time is the same start plus its
            // duration in minutes, so a start of 19:30 with a duration of 90 ends at 21:00.
            String startTime = convertDate(epg.getSe(), null);
            String endTime = convertDate(epg.getSe(), epg.getD());
            holder.time.setText(startTime + " -\n" + endTime);
            holder.des.setText(getDesText(epg));

            return convertView;
        }

        /**
         * Parses the trimmed feed time, optionally adds minutes, and formats it with the guide
         * pattern; a null or unparsable time returns null.
         */
        private String convertDate(String date, Integer mins) {
            if (date != null) {
                try {
                    Date parseDate = mDateParser.parse(date.trim());
                    mCalendar.setTime(parseDate);

                    if (mins != null) {
                        mCalendar.add(Calendar.MINUTE, mins);
                    }

                    return mDateFormater.format(mCalendar.getTime());
                } catch (ParseException e) {
                }
            }
            return null;
        }

        /**
         * Splits the duration into hours and minutes and drops zero parts: 135 gives "2 hrs 15
         * mins ", 60 gives only "1 hrs", and 0 leaves just the two text fields joined by " - ".
         */
        private String getDesText(Epgs.Epg epg) {
            int hours = epg.getD() / 60;
            int mins = epg.getD() % 60;

            String des = epg.getT() + " - " + epg.getE();
            if (hours != 0) {
                des += " " + hours + " hrs";
            }

            if (mins != 0) {
                des += " " + mins + " mins ";
            }

            return des;
        }
    }

    /**
     * Row views found once and kept in the row's tag, so recycled rows skip findViewById.
     */
    private class Holder {
        public TextView time;
        public TextView des;

        public Holder(View convertView) {
            time = (TextView) convertView.findViewById(R.id.item_live_epg_time);
            des = (TextView) convertView.findViewById(R.id.item_live_epg_des);
        }
    }

    private class LivePPTTask extends BaseFragment.BaseTask<ChannelPPT> {
        private String channelId;

        public LivePPTTask(String channelId) {
            super();
            this.channelId = channelId;
        }

        @Override
        protected boolean onPreExecute(boolean fromCache) {
            return true;
        }

        @Override
        protected ChannelPPT doInBackground() throws NotFoundException, ConnectionException, ParserException {
            String url = ConfigManager.getValue("pptUrl", null, new String[][]{{"channelId", channelId}});
            return CommonParser.parse(url, new ChannelPPT());
        }

        /**
         * Any stream lookup error shows the message text and releases the video with the
         * no-live-available text.
         */
        @Override
        protected void onError(TaskError error, boolean fromCache) {
            String message = getString(R.string.VIDEO_NO_AVALIABLE_LIVE);
            mMessageText.setVisibility(View.VISIBLE);
            if (mVideoHolder != null) {
                mVideoHolder.releaseVideo(message);
            }
        }

        /**
         * A result counts as valid only if it has a non-empty play path.
         */
        @Override
        protected boolean validate(ChannelPPT result) {
            return !TextUtils.isEmpty(result.getPath());
        }

        @Override
        protected void onPostExecute(ChannelPPT result, boolean fromCache) {
            // An empty path keeps the last known path; otherwise the new path is trimmed and
            // stored before being opened.
            String temp = result.getPath();
            if (!TextUtils.isEmpty(temp)) {
                mLivePath = temp.trim();
            }

            if (mVideoHolder != null) {
                mVideoHolder.openLive(mLivePath);
            }
        }
    }

    private class EpgTask extends BaseFragment.BaseTask<Epgs> {
        private String yyyy, MM, dd;

        @Override
        protected boolean onPreExecute(boolean fromCache) {
            mLoadingHolder.showLoading();
            return true;
        }

        /**
         * Pads to two digits: month 3 becomes "03" and day 12 stays "12".
         */
        private void reset(int year, int month, int day) {
            this.yyyy = String.valueOf(year);
            this.MM = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);
            this.dd = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
        }

        @Override
        protected Epgs doInBackground() throws NotFoundException, ConnectionException, ParserException {
            Epgs epgs = null;
            // The feed URL comes from the "epgFeedUrl" config entry with the year, month and day
            // filled in.
            String temp = ConfigManager.getValue("epgFeedUrl", null, new String[]{"yyyy", yyyy}, new String[]{"MM", MM},
                    new String[]{"dd", dd});
            temp = HttpDataService.getRemoteData(temp);
            // A response containing either not-found mark yields a null result, which
            // onPostExecute shows as a no-data message rather than going through onError.
            if (!temp.contains(ExceptionUtil.EPG_NOT_FOUND_MARK_1) && !temp.contains(ExceptionUtil.EPG_NOT_FOUND_MARK_2)) {
                temp = JSONParser.formatJSJSON(temp);
                // The feed returns a bare array, so it is wrapped as the "epgs" field of an object
                // for the parser to map into Epgs.
                temp = "{\"epgs\":" + temp + "}";
                epgs = CommonParser.parseFromString(temp, new Epgs());
            }

            return epgs;
        }

        @Override
        protected void onError(TaskError error, boolean fromCache) {
            // Connection errors get the failed-loading text and all other errors the no-data text;
            // the list is cleared so the empty view shows that text.
            String message = getString(R.string.EPG_NO_DATA);
            if (error == TaskError.CONNECTION_ERROR) {
                message = getString(R.string.EPG_FAILED_LOADING_DATA);
            }
            mLoadingHolder.hideLoading();
            mEpgAdapter.reset(null);
            if (mEpgListView != null) {
                mEmptyView.setText(message);
                mEpgListView.setEmptyView(mEmptyView);
            }
        }

        @Override
        protected void onPostExecute(Epgs result, boolean fromCache) {
            if (result != null) {
                mEpgAdapter.reset(result.getEpgs());
                mLoadingHolder.hideLoading();
                // Only the first time the selected day's guide matches mTodayDayOfYear is it
                // passed to requestUpdateContent under the live description key.
                if (!mIsRefreshedLiveInfo && mCurrentDate.get(Calendar.DAY_OF_YEAR) == mTodayDayOfYear) {
                    Bundle args = new Bundle();
                    args.putSerializable(Extras.key(K.SPORT.LIVEDESCRIPTION), result);
                    requestUpdateContent(args);
                    mIsRefreshedLiveInfo = true;
                }

                if (mEpgListView != null) {
                    // The empty view text goes back to no-data, replacing any earlier error text,
                    // in case this day has no entries.
                    mEmptyView.setText(getString(R.string.EPG_NO_DATA));
                    mEpgListView.setEmptyView(mEmptyView);
                }

            } else {
                // A null result puts the formatted day into the no-data text, which is passed to
                // the loading holder with its default delay.
                String date = DateUtil.format(mCurrentDate.getTime(), getString(R.string.ITEM_EPG_SELECTOR_DATE_FORMAT));
                mLoadingHolder.hideMessageDelayed(getString(R.string.EPG_NO_DATA, date), LoadingHolder.DEFAULT_MESSAGE_DELAY_MILLIS);
            }
        }
    }
}
