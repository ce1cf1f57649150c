/*
 * Builds date formatters and calendars bound to the time zone returned by the inherited
 * getTimeZone. Both fail fast with IllegalStateException when no zone has been set.
 */
package com.garlavo.android.sportsnet.util;

import com.garlavo.common.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil extends com.garlavo.common.util.DateUtil {

    private static final String ERROR_NO_TIME_ZONE_COPY = "The time zone has not been set.";

    public static DateFormat createDateFormater(String pattern, Locale locale) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
        if(getTimeZone() == null) {
            throw new IllegalStateException("time zone is null.");
        }
        // A clone is used, so later changes made to the shared TimeZone object do not alter this
        // formatter.
        dateFormat.setTimeZone((TimeZone) getTimeZone().clone());
        return dateFormat;
    }

    public static Calendar getCurrCalendar(Locale locale){
        if(getTimeZone() == null) {
            throw new IllegalStateException(ERROR_NO_TIME_ZONE_COPY);
        }
        return Calendar.getInstance(getTimeZone(), locale);
    }

    public static String format(Date date, String pattern, Locale locale){
        // Returns null instead of formatting when the date is null or StringUtil.isBlankSpace
        // accepts the pattern. Otherwise a new formatter is built on every call.
        return date == null || StringUtil.isBlankSpace(pattern) ? null :
                createDateFormater(pattern, locale).format(date);
    }
    
}
