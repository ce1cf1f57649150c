/*
 * Live variant: after prepare it sends START and starts an OATimer driven by the LIVE_DURATION
 * setting, and sends HEARTBEAT on each timer interval. A reset pauses the timer, while an error or
 * a release stops it.
 */
package com.garlavo.android.tracking.oa;

import android.content.Context;

import com.garlavo.media.control.MediaControl;

class OAMediaTrackerLiveImp extends OAMediaTracker implements OATimer.EventCallBack {

    private OATimer mTimer;

    public OAMediaTrackerLiveImp(Context context, MediaControl mediaControl, OAConfig config) {
        super(context, mediaControl, config);

        mTimer = new OATimer(getSettings("LIVE_DURATION"), this);
    }


    @Override
    public void trackPrepared(long prepareTime) {
        super.trackPrepared(prepareTime);

        _mediaTrack("START");

        // start tracking interval.
        mTimer.start();

    }

    @Override
    public void trackError(boolean isOccurred) {
        super.trackError(isOccurred);

        mTimer.stop();

    }

    @Override
    public void trackReset(boolean isNewMediaRequest) {
        super.trackReset(isNewMediaRequest);

        // Pause rather than stop, so the timer keeps the whole seconds elapsed for its next start.
        mTimer.pause();
    }

    @Override
    public void trackRelease(boolean isNewMediaRequest) {
        super.trackRelease(isNewMediaRequest);
        mTimer.stop();

    }


    @Override
    public void onInterval() {
        _mediaTrack("HEARTBEAT");

    }

}
