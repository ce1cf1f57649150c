/*
 * Shows one day's programme guide in a list and lets the user move between days with the previous
 * and next buttons, or with a horizontal fling on the list or its empty view. Each date change
 * updates mCurrentDate and calls refreshEpg, which reuses one EpgTask to fetch the day's feed,
 * parse it and hand the array to EpgAdapter, or else to show a no-data or failure message. The
 * first successful load while the selected day is today starts checkLivingState. That method finds
 * the entry airing now, sends its description through requestUpdateContent, and posts itself again
 * through mUpdateDesHandler every minute until the fragment is destroyed.
 */
package com.garlavo.android.sportsnet.fragment.component.content;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.bean.Epgs;
import com.garlavo.android.sportsnet.component.LoadingHolder;
import com.garlavo.android.sportsnet.fragment.component.BaseSportContentFragment;
import com.garlavo.android.sportsnet.util.DateUtil;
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

public class CompLiveContentFragment
        extends BaseSportContentFragment
        implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Message code handled by mUpdateDesHandler: a delayed message with this code runs
     * checkLivingState, which then sends the next one a minute later.
     */
    private static final int MSG_UPDATE_EPG_DES = 0;

    private ListView mEpgListView;

    private EpgAdapter mEpgAdapter;

    /**
     * Array from the latest successful load. checkLivingState scans it, so after the user moves to
     * another day it holds that day's entries.
     */
    private Epgs.Epg[] mEpgs;

    /**
     * The selected day, changed in place by clicks and flings; refreshEpg reads its year, month
     * and day to build the request.
     */
    private Calendar mCurrentDate;

    /**
     * Created on first use and reused for every date; it is destroyed and cleared when the view or
     * the fragment goes away.
     */
    private EpgTask mEpgTask;

    private TextView mDateTipsView;

    /**
     * Parses the feed's start timestamps for isCurrentLiving, using the same pattern as the
     * adapter's parser.
     */
    private DateFormat mDateParser;

    private LoadingHolder mLoadingHolder;

    private GestureDetector mDetector;

    private Handler mUpdateDesHandler;

    /**
     * Day-of-year when the view was created; onPostExecute compares the selected day against it to
     * decide whether today is shown.
     */
    private int mTodayDayOfYear;

    /**
     * Set after the first live check, so later loads of today do not start a second chain of
     * minute-by-minute messages.
     */
    private boolean mIsRefreshedLiveInfo;

    private TextView mEmptyView;

    @Override
    protected int getLayout()
    {
        return R.layout.comp_content_live;
    }

    @Override
    protected void onFinishCreateView(View view, Bundle savedInstanceState)
    {
        // Created while the view is built, so checkLivingState runs on that thread's looper.
        // onDestroy removes pending messages and sets this to null, which also stops
        // checkLivingState from posting again.
        mUpdateDesHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == MSG_UPDATE_EPG_DES) 
                {
                    checkLivingState();
                }
            }
        };
        
        mDateParser = DateUtil.createDateParser("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // mGestureListener is a field initialized before this method runs, so the detector
        // receives the listener defined below.
        mDetector = new GestureDetector(getActivity(), mGestureListener);
        mEpgListView = (ListView) view.findViewById(R.id.comp_content_live_list);
        mEpgAdapter = new EpgAdapter();
        mEpgListView.setAdapter(mEpgAdapter);
        // The list and the empty view both pass touches to the detector, so a fling changes the
        // day whether or not there are entries.
        mEpgListView.setOnTouchListener(this);

        view.findViewById(R.id.comp_game_calendar_previous).setOnClickListener(this);
        view.findViewById(R.id.comp_game_calendar_next).setOnClickListener(this);
        mEmptyView = (TextView) view.findViewById(R.id.comp_content_live_list_empty);
        mEmptyView.setOnTouchListener(this);
        mCurrentDate = DateUtil.getCurrCalendar(Locale.US);
        // store today's day of year
        mTodayDayOfYear = mCurrentDate.get(Calendar.DAY_OF_YEAR);

        mDateTipsView = (TextView) view.findViewById(R.id.comp_game_calendar_date);
        mLoadingHolder = new LoadingHolder(view);
        // Loads the guide for today as soon as the view exists.
        refreshEpg();
    }

    @Override
    public void onDestroyView()
    {
        // Destroys the task and drops it; refreshEpg creates a new one if the view is built again.
        if(mEpgTask != null)
        {
            mEpgTask.destroy();
            mEpgTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        if(mEpgTask != null)
        {
            mEpgTask.destroy();
            mEpgTask = null;
        }
        if(mUpdateDesHandler != null)
        {
            // Removing the pending message ends the minute-by-minute live check.
            mUpdateDesHandler.removeMessages(MSG_UPDATE_EPG_DES);
            mUpdateDesHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returns the detector's result, which is true for a fling that changed the day. The other
        // callbacks return false, so ordinary touches still reach the list for scrolling and taps.
        return mDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v)
    {
        // Any other id keeps 0, so the date stays the same but the same day is fetched again.
        int updateValue = 0;
        switch(v.getId()) 
        {
            case R.id.comp_game_calendar_previous:
                updateValue = -1;
                break;
            case R.id.comp_game_calendar_next:
                updateValue = 1;
                break;
        }
        // Adding to DAY_OF_YEAR also rolls month and year, e.g. 31 December plus 1 gives 1 January
        // of the next year.
        mCurrentDate.add(Calendar.DAY_OF_YEAR, updateValue);
        refreshEpg();
    }

    private void refreshEpg()
    {
        if(mEpgTask == null)
        {
            mEpgTask = new EpgTask();
        }
        // Calendar.MONTH starts at 0, hence the +1: March is 2 and is sent as 3.
        mEpgTask.reset(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH) + 1, mCurrentDate.get(Calendar.DATE));
        if(mDateTipsView != null)
        {
            // The label is updated before the request starts, so it shows the day being loaded.
            String date = DateUtil.format(mCurrentDate.getTime(), getString(R.string.ITEM_EPG_SELECTOR_DATE_FORMAT), Locale.US);
            mDateTipsView.setText(date);
        }
        mEpgTask.execute();
    }

    private class EpgTask extends BaseFragment.BaseTask<Epgs> {

        /**
         * Zero-padded date parts filled by reset and used to build the feed URL.
         */
        private String yyyy;

        private String MM;

        private String dd;

        public void reset(int year, int month, int day)
        {
            yyyy = String.valueOf(year);
            // Pads single digits to two: month 3 becomes "03" and 11 stays "11"; the day is padded
            // the same way below.
            MM = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);
            dd = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
        }

        @Override
        protected boolean onPreExecute(boolean refreshing)
        {
            mLoadingHolder.showLoading();
            return true;
        }

        @Override
        protected Epgs doInBackground() throws NotFoundException, ConnectionException, ParserException
        {
            Epgs epgs = null;
            // Passes the padded parts as name/value pairs, together with the epgFeedUrl config
            // key, to build the request URL.
            String url = ConfigManager.getValue("epgFeedUrl", null, new String[] {"yyyy", yyyy}, new String[] {"MM", MM},
                    new String[] {"dd", dd});
            String data = HttpDataService.getRemoteData(url);
            // A body that contains either not-found marker means the day has no guide. In that
            // case null is returned and onPostExecute shows the no-data message instead of
            // parsing.
            if(!data.contains(ExceptionUtil.EPG_NOT_FOUND_MARK_1) && !data.contains(ExceptionUtil.EPG_NOT_FOUND_MARK_2))
            {
                data = JSONParser.formatJSJSON(data);
                // The feed payload is wrapped as the value of an "epgs" key, so the parser can
                // fill the Epgs object from a single JSON object.
                data = "{\"epgs\":" + data + "}";
                epgs = CommonParser.parseFromString(data, new Epgs());
            }
            return epgs;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing)
        {
            // Connection errors get the failure text; every other error is reported as no data.
            String noDataInfo = getString(R.string.EPG_NO_DATA);
            if(error == TaskError.CONNECTION_ERROR)
            {
                noDataInfo = getString(R.string.EPG_FAILED_LOADING_DATA);
            }
            mLoadingHolder.hideLoading();
            // Clears the list so that the empty view with the message is what shows.
            mEpgAdapter.reset(null);
            if(mEpgListView != null)
            {
                mEmptyView.setText(noDataInfo);
                // With the empty view attached, the list shows the message whenever the adapter
                // has no items.
                mEpgListView.setEmptyView(mEmptyView);
            }
        }

        @Override
        protected void onPostExecute(Epgs result, boolean refreshing)
        {
            if(result != null)
            {
                // Stored for checkLivingState as well as handed to the adapter.
                mEpgs = result.getEpgs();
                mEpgAdapter.reset(mEpgs);
                mLoadingHolder.hideLoading();
                // Starts the live check once, on the first successful load while the selected day
                // has today's day-of-year; checkLivingState then schedules itself again.
                if(!mIsRefreshedLiveInfo 
                        && mCurrentDate.get(Calendar.DAY_OF_YEAR) == mTodayDayOfYear) 
                {
                    checkLivingState();
                    mIsRefreshedLiveInfo = true;
                }
                if(mEpgListView != null)
                {
                    // Replaces any earlier failure text, so an empty array for this day reads as
                    // no data.
                    mEmptyView.setText(getString(R.string.EPG_NO_DATA));
                    mEpgListView.setEmptyView(mEmptyView);
                }
            }
            else
            {
                // A null result means a not-found marker was seen. The message includes the
                // selected date and is hidden after the default delay.
                String date = DateUtil.format(mCurrentDate.getTime(), getString(R.string.ITEM_EPG_SELECTOR_DATE_FORMAT));
                mLoadingHolder.hideMessageDelayed(getString(R.string.EPG_NO_DATA, date), LoadingHolder.DEFAULT_MESSAGE_DELAY_MILLIS);
            }
        }
    }

    private class EpgAdapter extends BaseAdapter {

        /**
         * Shadows the fragment's array; it is replaced only through reset, which also refreshes
         * the list.
         */
        private Epgs.Epg[] mEpgs;

        /**
         * These field initializers call getString, which works because the adapter is built in
         * onFinishCreateView while the fragment is attached.
         */
        private final DateFormat mDateFormater = DateUtil.createDateFormater(getString(R.string.ITEM_EPG_DATE_FORMAT), Locale.US);

        private final DateFormat mDateParser = DateUtil.createDateParser("yyyy-MM-dd'T'HH:mm:ss.SSS");

        /**
         * One calendar reused for all rows. convertDate overwrites its time before each use, so
         * rows must be formatted on one thread.
         */
        private Calendar mCalendar = DateUtil.getCurrCalendar(Locale.US);

        public void reset(Epgs.Epg[] epgs)
        {
            mEpgs = epgs;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // Zero rows when nothing is loaded, or after an error has reset the array to null.
            return mEpgs != null ? mEpgs.length : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mEpgs != null ? mEpgs[position] : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder;
            if(convertView == null)
            {
                // The row layout is inflated once and its views are cached in the tag, then reused
                // for recycled rows.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_live_epg, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }
            Epgs.Epg epg = mEpgs[position];
            // The end time is the same start timestamp shifted by the duration D in minutes, e.g.
            // start 19:30 with D 105 gives 21:15.
            String startTime = convertDate(epg.getSe(), null);
            String endTime = convertDate(epg.getSe(), epg.getD());
            holder.time.setText(startTime + " -\n" + endTime);
            holder.des.setText(getDesText(epg));
            return convertView;
        }

        /**
         * Parses a feed timestamp, optionally adds minutes, and formats it with the item date
         * format; returns null for null or unparseable input.
         */
        private String convertDate(String oldDate, Integer minuteOffset)
        {
            if(oldDate != null)
            {
                try
                {
                    Date inDate = mDateParser.parse(oldDate.trim());
                    mCalendar.setTime(inDate);
                    if(minuteOffset != null)
                    {
                        mCalendar.add(Calendar.MINUTE, minuteOffset);
                    }
                    return mDateFormater.format(mCalendar.getTime());
                }
                catch(ParseException e)
                {/* do nothing */
                }
            }
            return null;
        }

        /**
         * Splits the duration in minutes into hours and a remainder: D 135 gives "2 hrs" and "15
         * mins", D 60 gives only "1 hrs", and D 0 gives neither. Row text keeps a space after hrs,
         * unlike the fragment's own version.
         */
        private String getDesText(Epgs.Epg epg)
        {
            int hours = epg.getD() / 60;
            int minutes = (epg.getD()) % 60;
            String des = epg.getT() + " - " + epg.getE();
            if(hours != 0)
            {
                des += " " + hours + " hrs ";
            }
            if(minutes != 0)
            {
                des += " " + minutes + " mins ";
            }
            return des;
        }
    }

    /**
     * Cached row views, stored as each row's tag by EpgAdapter.getView.
     */
    private class Holder {

        public TextView time;

        public TextView des;

        public Holder(View convertView)
        {
            time = (TextView) convertView.findViewById(R.id.item_live_epg_time);
            des = (TextView) convertView.findViewById(R.id.item_live_epg_des);
        }
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

        // Thresholds in pixels and pixels per second: a fling counts only when both the horizontal
        // travel and the speed exceed them.
        private static final int SWIPE_MIN_DISTANCE = 160;

        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning false for the down event leaves the list to handle taps and scrolling too.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean flag = false;
            // A right-to-left swipe moves to the next day: moving from x 500 to x 300 travels 200,
            // more than 160, so with enough speed the date advances.
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
                mCurrentDate.add(Calendar.DAY_OF_YEAR, 1);
                refreshEpg();
                flag = true;
            }
            else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
                // A left-to-right swipe goes back one day by the same rules.
                mCurrentDate.add(Calendar.DAY_OF_YEAR, -1);
                refreshEpg();
                flag = true;
            }
            return flag;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {/* do nothing */
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {/* do nothing */
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }
    };

    /**
     * Scans the loaded entries in order and sends the description of the first one airing now,
     * with getEd appended, under the LIVEDESCRIPTION key to the listener set through
     * setUpdateContentListener. It posts itself again a minute later as long as entries are loaded
     * and the handler exists, even when nothing is live.
     */
    public void checkLivingState()
    {
        if(mEpgs != null)
        {
            for(Epgs.Epg epg : mEpgs)
            {
                if(isCurrentLiving(epg.getSe(), epg.getD()))
                {
                    String des = getDesText(epg);

                    des += epg.getEd();
                    Bundle data = new Bundle();
                    data.putString(Extras.key(K.SPORT.LIVEDESCRIPTION), des);
                    requestUpdateContent(data);
                    break;
                }
            }
            if(mUpdateDesHandler != null)
            {
                // One minute, so a change of programme is picked up within a minute.
                mUpdateDesHandler.sendEmptyMessageDelayed(MSG_UPDATE_EPG_DES, 60 * 1000L);
            }
        }
    }

    /**
     * Same text as the adapter's version except that there is no space after hrs; checkLivingState
     * appends getEd to the result.
     */
    private String getDesText(Epgs.Epg epg)
    {
        int hours = epg.getD() / 60;
        int minutes = (epg.getD()) % 60;
        String des = epg.getT() + " - " + epg.getE();
        if(hours != 0)
        {
            des += " " + hours + " hrs";
        }
        if(minutes != 0)
        {
            des += " " + minutes + " mins ";
        }
        return des;
    }

    /**
     * True when now falls in the half-open window from the start to the start plus minutes: a
     * start of 20:00 with 90 minutes is live at 21:29 but not at 21:30.
     */
    private boolean isCurrentLiving(String se, int minutes)
    {
        boolean flag = false;
        Calendar cal = DateUtil.getCurrCalendar(Locale.US);
        // Minutes since the epoch, so a programme running past midnight into the next month or
        // year is still found.
        long currentTime = cal.getTimeInMillis() / 60000;
        if(se != null)
        {
            try
            {
                Date date = mDateParser.parse(se.trim());
                // Both sides are whole minutes since the epoch, so seconds are dropped before the
                // comparison.
                long dateTime = date.getTime() / 60000;
                if(currentTime >= dateTime && currentTime < dateTime + minutes)
                {
                    flag = true;
                }
            }
            catch(ParseException e)
            {/* do nothing */
            }
        }
        return flag;
    }
}
