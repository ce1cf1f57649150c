package com.garlavo.android.tracking.qos;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages started and not yet stopped, in start order.
 */
class PageManager {

    private final List<Page> mPages = new ArrayList<>();

    public void addPage(Page page) {
        mPages.add(page);
    }

    /**
     * Removes the latest page with this name; null if there is none.
     */
    public Page removePage(String name) {
        for (int i = mPages.size() - 1; i >= 0; i--) {
            if (mPages.get(i).name.equals(name)) {
                return mPages.remove(i);
            }
        }
        return null;
    }

    public int size() {
        return mPages.size();
    }

    public Page get(int index) {
        return mPages.get(index);
    }

    static class Page {
        final String name;
        final String category;
        private boolean mBackground;
        private long mStartTime = SystemClock.uptimeMillis();

        Page(String name, String category) {
            this.name = name;
            this.category = category;
        }

        public boolean isBackground() {
            return mBackground;
        }

        /**
         * Coming back to the foreground starts a new view, so the duration counts from then.
         */
        public void setBackground(boolean background) {
            if (mBackground && !background) {
                mStartTime = SystemClock.uptimeMillis();
            }
            mBackground = background;
        }

        /**
         * Seconds since the page was started or last came back to the foreground.
         */
        public long getPageDuration() {
            return (SystemClock.uptimeMillis() - mStartTime) / 1000;
        }
    }
}
