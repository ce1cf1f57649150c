/*
 * Counts completed timed sections and sums their elapsed uptime in milliseconds, so toString can
 * report the count, the total and an integer average. Each beginCount must be paired with a
 * commitCount, and a begin time of -1 marks that no section is open.
 */
package com.garlavo.common.assist;

import android.os.SystemClock;
import android.util.Log;

/**
 * A tool to count the total and average elapsed time between two sections of code.
 */
public class ElapsedTimeCounter {
   private static final String TAG = "ElapsedTimeCounter";

   private int mCount;
   private long mTotalTime;

   private long mBeginTime;

   public ElapsedTimeCounter() {
      clean();
   }

   @Override
   public String toString() {
// @formatter:off
      return "count[" + mCount + "]" +
            ", total[" + mTotalTime + "]" +
            ", average[" + ((mCount > 0) ? (mTotalTime / mCount) : 0L) + "]";
// @formatter:on
   }

   public void log() {
      Log.d(TAG, toString());
   }

   public void clean() {
      mCount = 0;
      mTotalTime = 0;
      // The -1 sentinel is what commitCount checks to tell whether a section was started.
      mBeginTime = -1;
   }

   public void beginCount() {
      mBeginTime = time();
   }

   public void commitCount() {
      // A commit without a preceding beginCount, or a second commit for the same begin, is ignored
      // and nothing is counted.
      if (mBeginTime >= 0) {
         mCount ++;
         mTotalTime += (time() - mBeginTime);
         mBeginTime = -1;
      }
   }

   private static long time() {
      return SystemClock.uptimeMillis();
   }
}
