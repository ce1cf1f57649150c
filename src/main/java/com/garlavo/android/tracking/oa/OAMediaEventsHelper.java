/*
 * Turns playback progress into one-shot milestone events. The constructor parses a comma-separated
 * list of percentages. Each update converts play time into a percentage of the duration and
 * notifies the callback of the first milestone that is reached but not yet reported. Reported
 * milestones are remembered, so each fires at most once per helper.
 */
package com.garlavo.android.tracking.oa;

import android.text.TextUtils;

import com.garlavo.android.tracking.core.tracker.NLTrackerLog;

import java.util.ArrayList;
import java.util.List;

class OAMediaEventsHelper {

    private static final String TAG = "OA_MediaCallback";

    private List<Integer> mEventList = new ArrayList<Integer>();
    private EventsCallback mEventsCallback;
    private final int[] mMilestoneArray;
    private final long mDuration;

    public OAMediaEventsHelper(long duration, String milestone, EventsCallback callback) {
        this.mDuration = duration;
        this.mEventsCallback = callback;
        if (!TextUtils.isEmpty(milestone)) {
            mMilestoneArray = parseArray(milestone.split(","));
        } else {
            mMilestoneArray = new int[0];
        }
    }

    public void update(long playTime) {
        // A zero or negative duration disables milestones.
        if (mDuration > 0) {
            //the play time is shifted one second ahead when computing the percentage,
            //and at most one milestone is reported per update.
            int percent = (int) (100.0f * (1000.0f + playTime) / mDuration);
            for (int i = 0; i < mMilestoneArray.length; i++) {
                if (percent >= mMilestoneArray[i] && !mEventList.contains(mMilestoneArray[i])) {
                    mEventList.add(mMilestoneArray[i]);
                    NLTrackerLog.v(TAG, "OAMediaCallback [" + mMilestoneArray[i] + "%]");
                    mEventsCallback.onMediaEventsChanged(mMilestoneArray[i]);
                    return;
                }
            }
        }
    }

    private int[] parseArray(String[] s) {
        int[] milestones = new int[s.length];
        for (int i = 0; i < milestones.length; i++) {
            // Entries must be plain integers with no spaces; otherwise Integer.valueOf throws
            // NumberFormatException out of the constructor.
            milestones[i] = Integer.valueOf(s[i]);
        }
        return milestones;
    }

    public interface EventsCallback {
        void onMediaEventsChanged(int percent);
    }
}
