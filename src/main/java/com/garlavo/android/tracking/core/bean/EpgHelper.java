/*
 * Picks the Epg entry that is current for the stream playing on a MediaControl. The EpgInfo is
 * read from the tracking parameters attached to the control's MediaRequest when the helper is
 * built, and updateMediaParams can replace it later. getEpg compares each entry's time with the
 * server time plus an offset. The static helpers convert between milliseconds and date-time text;
 * parse always works in GMT, while format uses a zone that setTimeZone can change.
 */
package com.garlavo.android.tracking.core.bean;

import android.text.TextUtils;

import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EpgHelper {

    static final String KEY_EPG_INFO = "epgList";

    /**
     * Expects a literal T between the date and the time, and three millisecond digits. The static
     * block fixes this formatter to GMT whatever setTimeZone is given.
     */
    private static final SimpleDateFormat sDdateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

    static {
        sDdateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Used only by format; parse ignores it.
     */
    private static TimeZone sTimeZone = TimeZone.getTimeZone("GMT");

    private EpgInfo mEpgInfo;

    /**
     * A request without tracking parameters, or parameters without an EpgInfo under the key,
     * leaves mEpgInfo null, so getEpg returns null.
     */
    public EpgHelper(MediaControl control) {
        MediaRequest request = control.getMediaRequest();
        if (request != null) {
            NLTrackingBasicParams trackingParams = NLTracking.getInstance()
                    .getMediaTrackingParams(request);
            if (trackingParams != null) {
                Object info = trackingParams.get(EpgHelper.KEY_EPG_INFO);
                if (info != null && info instanceof EpgInfo) {
                    mEpgInfo = (EpgInfo) info;
                }
            }
        }
    }

    public void updateMediaParams(NLTrackingBasicParams params) {
        if (params != null) {
            Object info = params.get(EpgHelper.KEY_EPG_INFO);
            // Parameters that hold no EpgInfo keep the previous one rather than clearing it.
            if (info != null && info instanceof EpgInfo) {
                mEpgInfo = (EpgInfo) info;
            }
        }
    }

    public Epg getEpg() {
        Epg epg = null;
        if (mEpgInfo != null) {

            List<Epg> epgList = mEpgInfo.getEpgList();
            // curTime is compared directly with each entry's getTime, so all three values must use
            // the same unit.
            long curTime = mEpgInfo.getServerTime() + mEpgInfo.getOffsetDuration();

            if (epgList != null) {
                // The loop relies on entries in ascending time order: it keeps the last entry that
                // has started and stops at the first one still ahead. With times 100, 200, 300 and
                // curTime 250, it takes 100, then 200, breaks at 300, and returns 200. With
                // curTime 50, nothing has started, so the first entry is returned. An empty list
                // gives null.
                for (Epg e : epgList) {
                    if (curTime >= e.getTime()) {
                        epg = e;
                    } else {
                        if (epg == null) {
                            epg = e;
                        }
                        break;
                    }
                }
            }
        }
        return epg;
    }

    public static void setTimeZone(String timeZone) {
        sTimeZone = TimeZone.getTimeZone(timeZone);
    }

    public static TimeZone getTimeZone() {
        return sTimeZone;
    }

    public static long parse(String date) {
        // Returns -1 for null, empty or unparsable text. A parse error is printed, not thrown.
        long result = -1;
        if (!TextUtils.isEmpty(date)) {
            try {
                Date d = sDdateFormat.parse(date);
                result = d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Month gets +1 because Calendar months start at 0. Fields are not zero-padded, which parse
     * still reads.
     */
    public static String format(long date) {
        // Uses the configurable zone, while parse is fixed to GMT, so formatting and then parsing
        // shifts the time unless the zone is GMT.
        Calendar c = Calendar.getInstance(EpgHelper.getTimeZone(), Locale.US);
        c.setTimeInMillis(date);
        StringBuilder sb = new StringBuilder();
        // The milliseconds are always written as .000, so any sub-second part of the input is
        // dropped.
        sb.append(c.get(Calendar.YEAR)).append("-")
                .append(c.get(Calendar.MONTH) + 1).append("-")
                .append(c.get(Calendar.DAY_OF_MONTH)).append("T")
                .append(c.get(Calendar.HOUR_OF_DAY)).append(":")
                .append(c.get(Calendar.MINUTE)).append(":")
                .append(c.get(Calendar.SECOND)).append(".000");
        return sb.toString();
    }
}
