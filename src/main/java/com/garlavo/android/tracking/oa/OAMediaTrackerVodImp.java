/*
 * VOD variant: sends START on prepare and feeds position updates into an OAMediaEventsHelper,
 * which is built from the media duration and the VOD_MILESTONES setting. Milestones reported back
 * by the helper are sent as PCT actions with a _pctValue. The 100% value is sent at most once,
 * whether it comes from a milestone or from completion.
 */
package com.garlavo.android.tracking.oa;

import android.content.Context;

import com.garlavo.media.control.MediaControl;

import java.util.HashMap;
import java.util.Map;

class OAMediaTrackerVodImp extends OAMediaTracker implements OAMediaEventsHelper.EventsCallback {

    private OAMediaEventsHelper mMediaEventsHelper;

    private boolean mSeeking = false;
    /**
     * Shared by trackCompletion and onMediaEventsChanged, so whichever runs first sends 100% and
     * the other skips it.
     */
    private boolean mHasTracked100PCT = false;

    public OAMediaTrackerVodImp(Context context, MediaControl mediaControl, OAConfig config) {
        super(context, mediaControl, config);

        startUpdatePosition();
        mMediaEventsHelper = new OAMediaEventsHelper(mediaControl.getDuration(), getSettings("VOD_MILESTONES"), this);
    }

    @Override
    public void trackPrepared(long duration) {
        super.trackPrepared(duration);

        _mediaTrack("START");

    }

    @Override
    public void trackCompletion() {
        super.trackCompletion();

        // the 100% milestone may already have been tracked in onMediaEventsChanged.
        if (!mHasTracked100PCT) {
            mHasTracked100PCT = true;
            Map<String, String> additionalProps = new HashMap<String, String>();
            additionalProps.put("_pctValue", "100");
            _mediaTrack("PCT", additionalProps);
        }
    }

    @Override
    public void trackSeek(long seekTime) {
        super.trackSeek(seekTime);

        // While true, trackPositionUpdate does not feed positions to the helper; it is cleared on
        // seek completion.
        mSeeking = true;
    }

    @Override
    public void trackSeekCompleted() {
        super.trackSeekCompleted();

        mSeeking = false;
    }

    @Override
    protected void trackPositionUpdate(long position) {
        super.trackPositionUpdate(position);

        if (!mSeeking && mMediaEventsHelper != null) {
            mMediaEventsHelper.update(position);
        }
    }

    /**
     * Stops the position updates started in the constructor.
     */
    public void destroy() {
        stopUpdatePosition();
    }

    @Override
    public void onMediaEventsChanged(int milestones) {

        // Any value of 100 or more counts as the final milestone. A value such as 25 is sent every
        // time the helper reports it, but 100 is sent only on the first report.
        if (milestones >= 100) {
            if (mHasTracked100PCT) {
                return;
            } else {
                mHasTracked100PCT = true;
            }
        }

        Map<String, String> additionalProps = new HashMap<String, String>();
        additionalProps.put("_pctValue", String.valueOf(milestones));
        _mediaTrack("PCT", additionalProps);

    }

}
