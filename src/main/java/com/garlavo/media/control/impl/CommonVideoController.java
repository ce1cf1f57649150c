/*
 * Drives one MediaPlayer per opened request. openMedia releases the previous player and tracker,
 * makes a tracker from the current analytics, attaches a new player to the enclosing VideoView and
 * prepares it asynchronously; MediaPlayer callbacks then set mPrepared and update the UI and the
 * tracker. mPrepared gates every read of the player, so nothing asks it for duration, position,
 * tracks or metrics before it is prepared or after an error. A main-thread handler runs the
 * seek-state updater while media plays and the auto-hide of the control bars. Controls in the
 * inflated layout are joined once by bindControls: seek observers receive mSeekState, and seek
 * providers and caption selectors call back into this controller.
 */
package com.garlavo.media.control.impl;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaConfigurator;
import com.garlavo.media.control.MediaError;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.control.VideoController;
import com.garlavo.media.control.VideoView;
import com.garlavo.media.core.DataType;
import com.garlavo.media.tint.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a MediaRequest with android.media.MediaPlayer, on the surface of the VideoView it sits in,
 * and reports it to the trackers of the MediaAnalytics set on it. Its layout has the top and
 * bottom control bars, play/pause, the position seek bar, the closed caption switch, the full
 * screen button, a loading spinner and a message.
 */
public class CommonVideoController extends VideoController implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener,
        VideoController.SeekStateProvider.OnSeekStateChangeListener,
        VideoController.ClosedCaptionSelector.OnClosedCaptionChangeListener {

    /**
     * The seek bar and position text refresh every 500 ms while the updater runs.
     */
    private static final long UPDATE_INTERVAL = 500;
    /**
     * The bars hide 3000 ms after the last show, resume or seek, but only if media is playing and
     * not being dragged by then.
     */
    private static final long HIDE_CONTROLS_DELAY = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // MediaPlayer picks the HLS variant itself, so no bandwidth is chosen by hand.
    private final MediaConfigurator mConfigurator = new MediaConfigurator(0);
    /**
     * One SeekState object is filled in place and handed to every observer on each update, so
     * observers always see the same object.
     */
    private final SeekState mSeekState = new SeekState();
    private final List<SeekStateObserver> mSeekStateObservers = new ArrayList<SeekStateObserver>();
    private final List<ClosedCaptionSelector> mClosedCaptionSelectors = new ArrayList<ClosedCaptionSelector>();

    private final CommonControlBar mTopBar, mBottomBar;
    private final ImageButton mPlayPause, mFullScreenButton;
    private final View mLoading;
    private final TextView mMessage;

    private MediaPlayer mPlayer;
    private VideoView mVideoView;
    private MediaRequest mRequest;
    private MediaAnalytics mAnalytics;
    /**
     * The analytics that made mTracker, kept apart from mAnalytics so destroyTracker reaches the
     * maker even if setMediaAnalytics is called while the media plays.
     */
    private MediaAnalytics mTrackerAnalytics;
    private MediaAnalytics.MediaTracker mTracker;
    private MediaError mLastError;
    /**
     * Cleared on each open; readTracks sets it when a video track states its bitrate.
     */
    private DataType.IdBitrate mBitrate;
    private OnFullScreenChangedListener mOnFullScreenChangedListener;

    private boolean mPrepared, mDragging, mFullScreen, mControlsShown;
    /**
     * Index into getTrackInfo of the caption track, or -1 while none is known.
     */
    private int mCaptionTrack = -1;
    /**
     * mOpenTime and mOpenRxBytes are the uptime and the app's received bytes at open, the
     * baselines for getBandwidth and getMultiCDNBytesString; mBufferingStart is 0 when not
     * buffering.
     */
    private long mOpenTime, mOpenRxBytes, mBufferingStart;

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself after each update; onPrepared starts it, and onError and release
            // remove it.
            updateSeekState();
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    private final Runnable mHideControls = new Runnable() {
        @Override
        public void run() {
            // Checked when the timer fires, not when it was set, so pausing or starting a drag
            // within the 3 s keeps the bars up.
            if (isPlaying() && !mDragging) {
                showControls(false);
            }
        }
    };

    public CommonVideoController(Context context) {
        this(context, null);
    }

    public CommonVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attach set to true places the layout's children inside this FrameLayout;
        // the casts below need the layout's ids to be of these view types.
        LayoutInflater.from(context).inflate(R.layout.m_video_controller, this, true);
        mTopBar = (CommonControlBar) findViewById(R.id.m_top_bar_panel);
        mBottomBar = (CommonControlBar) findViewById(R.id.m_bottom_bar_panel);
        mPlayPause = (ImageButton) findViewById(R.id.m_play_pause);
        mFullScreenButton = (ImageButton) findViewById(R.id.m_full_screen);
        mLoading = findViewById(R.id.m_loading);
        mMessage = (TextView) findViewById(R.id.m_message_text);
        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreen(!mFullScreen);
            }
        });
        // Walks the inflated tree once, so controls added to the layout later are not joined.
        bindControls(this);
        // Showing the bars also schedules the auto-hide, which does nothing until media plays.
        showControls(true);
        updateControls();
    }

    /**
     * The analytics whose trackers follow the media opened from now on.
     */
    public void setMediaAnalytics(MediaAnalytics analytics) {
        // Takes effect at the next openMedia; a tracker already made stays with the analytics that
        // made it.
        mAnalytics = analytics;
    }

    public void setOnFullScreenChangedListener(OnFullScreenChangedListener listener) {
        mOnFullScreenChangedListener = listener;
    }

    /**
     * Releases what plays, then opens the request and plays it once it is prepared.
     */
    public void openMedia(MediaRequest request) {
        // release(true) tells the old tracker that a new request follows.
        release(true);
        mRequest = request;
        mLastError = null;
        mBitrate = null;
        // Both baselines are taken at open, so bandwidth and bytes cover everything received since
        // then.
        mOpenTime = SystemClock.uptimeMillis();
        mOpenRxBytes = TrafficStats.getUidRxBytes(Process.myUid());
        mTrackerAnalytics = mAnalytics;
        mTracker = mAnalytics != null ? mAnalytics.createTracker(this) : null;
        showLoading();

        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        // The VideoView is looked up at each open, so this controller must already sit inside one;
        // if none is found, the player has no display set.
        mVideoView = findVideoView();
        if (mVideoView != null) {
            mVideoView.setMediaPlayer(mPlayer);
        }
        mPlayer.setScreenOnWhilePlaying(true);
        if (mTracker != null) {
            // trackOpen comes before setDataSource, so a failure there reaches the tracker as open
            // followed by error.
            mTracker.trackOpen();
        }
        try {
            mPlayer.setDataSource(getContext(), Uri.parse(request.getDataSource()));
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // A failure in setDataSource or prepareAsync goes through the same path as a player
            // error, with what MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO; the player itself is
            // released at the next open or releaseMedia.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Stops and releases the player and hands its tracker back.
     */
    public void releaseMedia() {
        release(false);
    }

    public void showMessage(String message) {
        // The spinner is hidden so the message is not shown over it.
        mLoading.setVisibility(GONE);
        mMessage.setText(message);
        mMessage.setVisibility(VISIBLE);
    }

    public void showLoading() {
        mMessage.setText(null);
        mLoading.setVisibility(VISIBLE);
    }

    public void setSupportFullScreenControls(boolean support) {
        mFullScreenButton.setVisibility(support ? VISIBLE : GONE);
    }

    public void setFullScreen(boolean fullScreen) {
        // Setting the current value again does nothing and does not call the listener.
        if (mFullScreen != fullScreen) {
            mFullScreen = fullScreen;
            updateControls();
            if (mOnFullScreenChangedListener != null) {
                mOnFullScreenChangedListener.onFullScreenChanged(fullScreen);
            }
        }
    }

    @Override
    public boolean isFullScreen() {
        return mFullScreen;
    }

    @Override
    public MediaRequest getMediaRequest() {
        return mRequest;
    }

    @Override
    public boolean isLive() {
        return mRequest != null && mRequest.isLive();
    }

    @Override
    public boolean isPlaying() {
        // mPrepared is checked first, so mPlayer is never touched while it is null or unprepared.
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDropFrameCount() {
        // Metrics exist only after prepare and on API 26 or later; otherwise 0 frames are
        // reported.
        PersistableBundle metrics = getMetrics();
        return metrics != null ? metrics.getInt(MediaPlayer.MetricsConstants.FRAMES_DROPPED) : 0;
    }

    @Override
    public DataType.IdBitrate getCurrentBitrate() {
        return mBitrate;
    }

    @Override
    public MediaConfigurator getConfigurator() {
        return mConfigurator;
    }

    @Override
    public Map<String, String> getCodecInformation() {
        // Null when there are no metrics; otherwise only the keys the player reported, each value
        // turned into a string, for example a width of 1920 becomes "1920".
        PersistableBundle metrics = getMetrics();
        if (metrics == null) {
            return null;
        }
        Map<String, String> info = new HashMap<String, String>();
        for (String key : new String[]{MediaPlayer.MetricsConstants.CODEC_VIDEO,
                MediaPlayer.MetricsConstants.MIME_TYPE_VIDEO, MediaPlayer.MetricsConstants.WIDTH,
                MediaPlayer.MetricsConstants.HEIGHT, MediaPlayer.MetricsConstants.CODEC_AUDIO,
                MediaPlayer.MetricsConstants.MIME_TYPE_AUDIO}) {
            Object value = metrics.get(key);
            if (value != null) {
                info.put(key, String.valueOf(value));
            }
        }
        return info;
    }

    /**
     * MediaPlayer does not count bytes per CDN, so this is the app's received bytes since the
     * media opened, under the stream's host.
     */
    @Override
    public String getMultiCDNBytesString() {
        // With host h and 2000000 bytes received since open, this returns "h=2000000"; a URL with
        // no host yields "null" before the equals sign, as string concatenation writes null.
        long bytes = getLoadedBytes();
        if (mRequest == null || bytes < 0) {
            return null;
        }
        return Uri.parse(mRequest.getDataSource()).getHost() + "=" + bytes;
    }

    /**
     * Bits per second received since the media opened.
     */
    @Override
    public long getBandwidth() {
        long bytes = getLoadedBytes();
        long elapsed = SystemClock.uptimeMillis() - mOpenTime;
        // Bytes times 8 bits times 1000 over elapsed milliseconds: 1000000 bytes in 4000 ms gives
        // 1000000 * 8 * 1000 / 4000 = 2000000 bps; unsupported counts (-1) or zero elapsed time
        // give 0.
        return bytes > 0 && elapsed > 0 ? bytes * 8 * 1000 / elapsed : 0;
    }

    @Override
    public MediaError getLastError() {
        return mLastError;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first, so any controller getter the tracker calls from trackPrepared already reads
        // the player.
        mPrepared = true;
        mLoading.setVisibility(GONE);
        // Tracks are read before trackPrepared so the tracker can already see the bitrate.
        readTracks();
        if (mTracker != null) {
            mTracker.trackPrepared(mp.getDuration());
        }
        // Playback starts as soon as the media is prepared.
        mp.start();
        mHandler.post(mUpdater);
        showControls(true);
        updateControls();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mTracker != null) {
            mTracker.trackCompletion();
        }
        // The bars come back and stay, since mHideControls hides them only while playing.
        showControls(true);
        updateControls();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Kept until the next openMedia clears it.
        mLastError = new MediaError(what, extra);
        // the player can't play on after an error; the controls stop until media is opened again
        mPrepared = false;
        mHandler.removeCallbacks(mUpdater);
        if (mTracker != null) {
            mTracker.trackError(true);
        }
        showMessage(getResources().getString(R.string.m_error_message));
        updateControls();
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Example: buffering starts at uptime 10000 and ends at 12500, so
                // trackOnBufferTime gets 2500 ms.
                mBufferingStart = SystemClock.uptimeMillis();
                mLoading.setVisibility(VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mLoading.setVisibility(GONE);
                // mBufferingStart above 0 skips an end that had no matching start.
                if (mTracker != null && mBufferingStart > 0) {
                    mTracker.trackOnBufferTime(SystemClock.uptimeMillis() - mBufferingStart);
                }
                // Reset so the next end without a start is not timed against an old value.
                mBufferingStart = 0;
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                // in-band captions of a stream may show up only once it plays
                readTracks();
                break;
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mTracker != null) {
            mTracker.trackSeekCompleted();
        }
        // Refreshes the bar at once rather than waiting up to 500 ms for the updater.
        updateSeekState();
    }

    @Override
    public void onSeekStateChanged(SeekStateProvider provider, int state) {
        // While dragging, the auto-hide is cancelled so the bars stay up.
        if (state == 1) {
            mDragging = true;
            mHandler.removeCallbacks(mHideControls);
        } else if (state == 2 && mDragging) {
            // Only percent changes here; updateSeekState leaves percent alone while dragging, so
            // observers follow the finger rather than the playback position.
            mSeekState.percent = provider.getPercent();
            updateSeekState();
        } else {
            // state 0, or a key press that moves the bar without a drag
            mDragging = false;
            // The seek happens on release, and the hide timer restarts from there.
            seekTo(provider.getPercent());
            scheduleHideControls();
        }
    }

    @Override
    public void onClosedCaptionSelected(int channel) {
        // Ignored until a caption track is known; any channel above 0 selects the single caption
        // track, and 0 deselects it.
        if (mPrepared && mCaptionTrack >= 0) {
            if (channel > 0) {
                mPlayer.selectTrack(mCaptionTrack);
            } else {
                mPlayer.deselectTrack(mCaptionTrack);
            }
            for (ClosedCaptionSelector selector : mClosedCaptionSelectors) {
                // Selectors are told only after the player switched, so they show the channel
                // actually in effect.
                selector.onClosedCaptionSwitched(channel);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Any touch down toggles the bars; returning true claims the gesture so the rest of
            // its events come to this view.
            showControls(!mControlsShown);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending hide is removed so it does not fire after the view leaves the window.
        mHandler.removeCallbacks(mHideControls);
        super.onDetachedFromWindow();
    }

    private void release(boolean newRequest) {
        // The updater stops before the player is released, so it never reads a released player.
        mHandler.removeCallbacks(mUpdater);
        if (mPlayer != null) {
            if (mVideoView != null) {
                // The player is detached from the VideoView before release, as VideoView requires.
                mVideoView.setMediaPlayer(null);
            }
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mDragging = false;
        mCaptionTrack = -1;
        if (mTracker != null) {
            // The tracker hears trackRelease, then goes back to the analytics that made it;
            // clearing mTracker keeps a second release from reporting again.
            mTracker.trackRelease(newRequest);
            mTrackerAnalytics.destroyTracker(mTracker);
            mTracker = null;
        }
        mLoading.setVisibility(GONE);
        for (ClosedCaptionSelector selector : mClosedCaptionSelectors) {
            // Selectors are reset because the caption track index was just cleared.
            selector.onReset();
        }
        updateControls();
    }

    private void togglePlay() {
        // Clicks before prepare, or after an error, are ignored.
        if (!mPrepared) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            if (mTracker != null) {
                mTracker.trackPause(true);
            }
        } else {
            mPlayer.start();
            if (mTracker != null) {
                mTracker.trackResume(true);
            }
            // Only resuming schedules the hide; after a pause the bars stay, since mHideControls
            // hides only while playing.
            scheduleHideControls();
        }
        updateControls();
    }

    private void seekTo(float percent) {
        if (mPrepared && !isLive() && getDuration() > 0) {
            // Example: percent 0.25 of a 200000 ms duration seeks to 50000 ms; for live media or
            // an unknown duration no seek happens, but the seek state is still refreshed so the
            // bar goes back to the real position.
            int position = (int) (percent * getDuration());
            mPlayer.seekTo(position);
            if (mTracker != null) {
                mTracker.trackSeek(position);
            }
        }
        updateSeekState();
    }

    /**
     * Finds the caption track (the first subtitle or timed text track) and the video bitrate,
     * where the stream tells it.
     */
    private void readTracks() {
        MediaPlayer.TrackInfo[] tracks;
        try {
            // getTrackInfo throws in states where tracks can't be read; then nothing changes.
            tracks = mPlayer.getTrackInfo();
        } catch (RuntimeException e) {
            return;
        }
        int captionTrack = -1;
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            int type = tracks[i].getTrackType();
            MediaFormat format = tracks[i].getFormat();
            // The first subtitle or timed text track wins; for video, each track that states a
            // bitrate overwrites mBitrate, so the last one wins, with the track index as its id.
            if (captionTrack < 0 && (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                    || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)) {
                captionTrack = i;
            } else if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO && format != null
                    && format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                mBitrate = new DataType.IdBitrate(i, format.getInteger(MediaFormat.KEY_BIT_RATE));
            }
        }
        // A caption track is adopted only once per media, so later metadata updates don't move it;
        // selectors learn of it with channel 0, captions off.
        if (captionTrack >= 0 && mCaptionTrack < 0) {
            mCaptionTrack = captionTrack;
            for (ClosedCaptionSelector selector : mClosedCaptionSelectors) {
                selector.onClosedCaptionDetected(0);
            }
        }
    }

    private void updateSeekState() {
        SeekState state = mSeekState;
        int duration = getDuration();
        state.live = isLive();
        state.available = mPrepared && !state.live && duration > 0;
        state.dragging = mDragging;
        if (!mDragging) {
            // Example: position 30000 ms of 120000 ms gives percent 0.25, and positionString is
            // formatElapsedTime(30), "00:30".
            state.percent = state.available ? getCurrentPosition() / (float) duration : 0;
        }
        // While dragging, the text follows the drag percent, not the playback position.
        state.positionString = state.available
                ? DateUtils.formatElapsedTime((long) (state.percent * duration) / 1000) : null;
        for (SeekStateObserver observer : mSeekStateObservers) {
            observer.onStateChanged(state);
        }
    }

    private void updateControls() {
        // Play/pause is disabled until the media is prepared and again after an error.
        mPlayPause.setEnabled(mPrepared);
        mPlayPause.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        mFullScreenButton.setSelected(mFullScreen);
        updateSeekState();
    }

    private void showControls(boolean show) {
        // Kept so a touch can toggle the bars.
        mControlsShown = show;
        mTopBar.show(show);
        mBottomBar.show(show);
        if (show) {
            scheduleHideControls();
        }
    }

    private void scheduleHideControls() {
        // Removing first leaves at most one pending hide, so each call restarts the full 3 s.
        mHandler.removeCallbacks(mHideControls);
        mHandler.postDelayed(mHideControls, HIDE_CONTROLS_DELAY);
    }

    /**
     * Joins the controls in the layout that implement the controller's interfaces.
     */
    private void bindControls(View view) {
        // The checks are independent, so a view that implements several interfaces is joined for
        // each of them; views are visited in tree order.
        if (view instanceof SeekStateObserver) {
            mSeekStateObservers.add((SeekStateObserver) view);
        }
        if (view instanceof SeekStateProvider) {
            ((SeekStateProvider) view).setOnSeekStateChangeListener(this);
        }
        if (view instanceof ClosedCaptionSelector) {
            ((ClosedCaptionSelector) view).setOnClosedCaptionChangeListener(this);
            mClosedCaptionSelectors.add((ClosedCaptionSelector) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindControls(group.getChildAt(i));
            }
        }
    }

    private VideoView findVideoView() {
        ViewParent parent = getParent();
        // Walks up the ancestors; returns null when no VideoView encloses this controller.
        while (parent != null && !(parent instanceof VideoView)) {
            parent = parent.getParent();
        }
        return (VideoView) parent;
    }

    private PersistableBundle getMetrics() {
        // MediaPlayer.getMetrics exists from API 26 (O) on.
        return mPrepared && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? mPlayer.getMetrics() : null;
    }

    private long getLoadedBytes() {
        long bytes = TrafficStats.getUidRxBytes(Process.myUid());
        // Either reading unsupported gives -1; otherwise the difference counts everything the
        // app's UID received since open, not only this stream.
        return bytes == TrafficStats.UNSUPPORTED || mOpenRxBytes == TrafficStats.UNSUPPORTED
                ? -1 : bytes - mOpenRxBytes;
    }
}
