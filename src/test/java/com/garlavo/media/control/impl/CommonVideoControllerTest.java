/*
 * Drives CommonVideoController through Robolectric's ShadowMediaPlayer. A recording MediaAnalytics
 * logs each tracker callback as text, and the tests check that event order, the playback state and
 * the controller's views. setUp registers how each URL behaves: VOD lasts one minute, LIVE three
 * hours, and BROKEN throws IOException. It also keeps the shadow of each player created;
 * CaptionMediaPlayer replaces that shadow so it reports one caption track. Main-looper time moves
 * only through idle and idleFor, so preparation, completion and position updates happen only where
 * a test advances it.
 */
package com.garlavo.media.control.impl;

import android.app.Activity;
import android.app.Application;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garlavo.media.control.MediaAnalytics;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.control.VideoView;
import com.garlavo.media.tint.R;
import com.garlavo.media.tint.control.impl.TintCommonPositionSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CommonVideoControllerTest.CaptionMediaPlayer.class)
public class CommonVideoControllerTest {

    private static final String VOD = "http://localhost:18080/vod/game.m3u8";
    private static final String LIVE = "http://localhost:18080/live/channel.m3u8";
    private static final String BROKEN = "http://localhost:18080/missing.m3u8";
    /**
     * 60000 ms is 60 s. The expected "prepared" event and getDuration() report it.
     */
    private static final int DURATION = 60000;
    /**
     * 3 × 3600 × 1000 = 10,800,000 ms, three hours.
     */
    private static final int LIVE_WINDOW = 3 * 3600 * 1000;

    /**
     * MediaPlayer with one caption track, as a device reads it from a stream carrying captions.
     */
    @Implements(MediaPlayer.class)
    public static class CaptionMediaPlayer extends ShadowMediaPlayer {
        /**
         * -1 means no track is selected. selectTrack and deselectTrack set it, so tests can read
         * what the controller chose.
         */
        int selectedTrack = -1;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            MediaFormat format = MediaFormat.createSubtitleFormat(MediaFormat.MIMETYPE_TEXT_CEA_608, "en");
            // TrackInfo has no public constructor, so reflection builds the single entry from the
            // subtitle track type and the English CEA-608 format.
            return new MediaPlayer.TrackInfo[]{ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ReflectionHelpers.ClassParameter.from(int.class, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE),
                    ReflectionHelpers.ClassParameter.from(MediaFormat.class, format))};
        }

        @Implementation
        protected void selectTrack(int index) {
            selectedTrack = index;
        }

        @Implementation
        protected void deselectTrack(int index) {
            // There is only one track, so any deselect clears the selection, whatever the index.
            selectedTrack = -1;
        }
    }

    /**
     * Tracker callbacks recorded as text, in the order they arrive during a test.
     */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Positions passed to trackPositionUpdate.
     */
    private final List<Long> mPositions = new ArrayList<Long>();
    private CommonVideoController mController;
    /**
     * The shadow of the player created most recently, set by the create listener.
     */
    private CaptionMediaPlayer mPlayer;

    @Before
    public void setUp() {
        // A started activity gives the views a window, so they can be laid out and clicked.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mController = new CommonVideoController(activity);
        VideoView videoView = new VideoView(activity);
        videoView.addView(mController);
        activity.setContentView(videoView);
        // Each MediaPlayer created afterwards hands its shadow here. The cast holds because
        // CaptionMediaPlayer is the shadow named in @Config.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mPlayer = (CaptionMediaPlayer) shadow;
            }
        });
        // Each data source gets a duration and a preparation delay of 0, so preparing finishes on
        // the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(VOD)),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // the shadow ends a stream at its duration, so the live one gets a long one to play on
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(LIVE)),
                new ShadowMediaPlayer.MediaInfo(LIVE_WINDOW, 0));
        // Setting BROKEN as the data source throws this IOException, so that request never
        // prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(BROKEN)),
                new IOException("not found"));

        MediaAnalytics recording = new MediaAnalytics() {
            @Override
            public MediaTracker createTracker(MediaControl mediaControl) {
                return new SimpleMediaTracker(mediaControl) {
                    public void trackOpen() { mEvents.add("open"); }
                    // Position updates start on prepared and stop on release, so positions are
                    // recorded only while media is loaded.
                    public void trackPrepared(long duration) { mEvents.add("prepared " + duration); startUpdatePosition(); }
                    public void trackPause(boolean byUser) { mEvents.add("pause"); }
                    public void trackResume(boolean byUser) { mEvents.add("resume"); }
                    public void trackSeek(long position) { mEvents.add("seek " + position); }
                    public void trackSeekCompleted() { mEvents.add("seekCompleted"); }
                    public void trackCompletion() { mEvents.add("completion"); }
                    public void trackError(boolean forMediaPlayer) { mEvents.add("error"); }
                    public void trackRelease(boolean isNewMediaRequest) { mEvents.add("release"); stopUpdatePosition(); }
                    protected void trackPositionUpdate(long position) { mPositions.add(position); }
                };
            }

            @Override
            public void destroyTracker(MediaTracker tracker) {
                mEvents.add("destroy");
            }
        };
        // The recording analytics is added to a MergedMediaAnalytics, which is the form the
        // controller is given.
        MediaAnalytics.MergedMediaAnalytics merged = new MediaAnalytics.MergedMediaAnalytics();
        merged.add(recording);
        mController.setMediaAnalytics(merged);
    }

    @Test
    public void onDemandPlaysSeeksAndIsTrackedInOrder() {
        mController.openMedia(new MediaRequest(VOD, 1));
        // Runs the main-looper tasks so that preparing and starting finish before the asserts.
        idle();
        assertTrue(mController.isPlaying());
        assertFalse(mController.isLive());
        assertEquals(DURATION, mController.getDuration());

        View playPause = mController.findViewById(R.id.m_play_pause);
        // The first click pauses and the second resumes, recording "pause" and then "resume".
        playPause.performClick();
        assertFalse(mController.isPlaying());
        playPause.performClick();
        assertTrue(mController.isPlaying());
        // Advancing 2500 ms gives exactly two updates, reading 1000 and 2000 ms. The pause took no
        // looper time, so it adds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Arrays.asList(1000L, 2000L), mPositions);

        // the user drags the seek bar to its middle; the popup shows where it will seek to
        mController.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at 1000 × 600 gives the seek bar a width, so a touch can map to
        // a percent.
        mController.layout(0, 0, 1000, 600);
        TintCommonPositionSeekBar seekBar = (TintCommonPositionSeekBar) mController.findViewById(R.id.m_position_seek_bar);
        float x = seekBar.getWidth() / 2f;
        // A press at the middle sets the percent and shows the popup. The range 0.3–0.7 allows for
        // the bar's padding.
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x));
        float percent = seekBar.getPercent();
        assertTrue(percent > 0.3f && percent < 0.7f);
        TextView popupText = (TextView) seekBar.getPopupContent().findViewById(R.id.m_popup_position);
        // The popup shows the percent of DURATION in whole seconds. For example, 0.5 gives 30000
        // ms, which is 30 s, shown as "00:30".
        assertEquals(DateUtils.formatElapsedTime((long) (percent * DURATION) / 1000), popupText.getText().toString());
        // A press alone doesn't seek: the last event is still the earlier resume.
        assertTrue(mEvents.get(mEvents.size() - 1).startsWith("resume"));
        // Lifting the finger issues the seek.
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x));
        idle();
        // Computed the same way as the seek target, so it must equal the value in the tracked
        // "seek" event. For example, 0.5 × 60000 = 30000.
        int seekTo = (int) (percent * DURATION);
        int drift = mController.getCurrentPosition() - seekTo;
        // After the seek the position may run up to 100 ms past the target, but never before it.
        assertTrue(drift >= 0 && drift < 100);

        // Plays one second past the end, so the shadow completes the stream and "completion" is
        // tracked before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION - seekTo + 1000));
        mController.releaseMedia();
        // Release comes before destroy, and destroy is the last event.
        assertEquals(Arrays.asList("open", "prepared " + DURATION, "pause", "resume", "seek " + seekTo,
                "seekCompleted", "completion", "release", "destroy"), mEvents);
        assertFalse(mController.isPlaying());
    }

    @Test
    public void openingLiveReleasesWhatPlaysAndPlaysWithoutSeeking() {
        // A VOD request plays first, so the test can check that a new request releases it.
        mController.openMedia(new MediaRequest(VOD, 1));
        idle();
        mController.openMedia(new MediaRequest(LIVE, 2));
        idle();
        // The old tracker gets release and is destroyed before the new request's open.
        assertEquals(Arrays.asList("open", "prepared " + DURATION, "release", "destroy", "open", "prepared " + LIVE_WINDOW), mEvents);
        assertTrue(mController.isPlaying());
        assertTrue(mController.isLive());
        TintCommonPositionSeekBar seekBar = (TintCommonPositionSeekBar) mController.findViewById(R.id.m_position_seek_bar);
        // For live media the seek bar is disabled and held at its maximum.
        assertFalse(seekBar.isEnabled());
        assertEquals(seekBar.getMax(), seekBar.getProgress());
    }

    @Test
    public void unplayableRequestIsTrackedAsErrorAndShowsMessage() {
        mController.openMedia(new MediaRequest(BROKEN, 1));
        idle();
        // Only open and error are tracked: no prepared, and no release.
        assertEquals(Arrays.asList("open", "error"), mEvents);
        assertNotNull(mController.getLastError());
        TextView message = (TextView) mController.findViewById(R.id.m_message_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The message view is shown with the m_error_message text.
        assertEquals(mController.getResources().getString(R.string.m_error_message), message.getText().toString());
    }

    @Test
    public void closedCaptionSwitchAndFullScreen() {
        mController.openMedia(new MediaRequest(VOD, 1));
        idle();
        ImageButton captions = (ImageButton) mController.findViewById(R.id.m_closed_caption);
        // The first click selects the only caption track, index 0, and sets the button's drawable
        // level to 1. The second click deselects it, back to -1 and level 0.
        captions.performClick();
        assertEquals(0, mPlayer.selectedTrack);
        assertEquals(1, captions.getDrawable().getLevel());
        captions.performClick();
        assertEquals(-1, mPlayer.selectedTrack);
        assertEquals(0, captions.getDrawable().getLevel());

        final List<Boolean> changes = new ArrayList<Boolean>();
        mController.setOnFullScreenChangedListener(new MediaControl.OnFullScreenChangedListener() {
            @Override
            public void onFullScreenChanged(boolean fullScreen) {
                changes.add(fullScreen);
            }
        });
        // Full screen is set twice but reported once: the listener hears only real changes.
        mController.setFullScreen(true);
        mController.setFullScreen(true);
        assertTrue(mController.isFullScreen());
        // The full-screen button is clicked only after support for full-screen controls is turned
        // on. The click leaves full screen and reports false.
        mController.setSupportFullScreenControls(true);
        mController.findViewById(R.id.m_full_screen).performClick();
        assertEquals(Arrays.asList(true, false), changes);
        assertFalse(mController.isFullScreen());
    }

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. y = 5 lies inside the bar and the meta state is
        // 0.
        return MotionEvent.obtain(now, now, action, x, 5, 0);
    }

    private static void idle() {
        // Runs all tasks due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
