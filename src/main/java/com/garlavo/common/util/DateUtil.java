package com.garlavo.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Feed times are wall-clock times of the configured zone. Parsers and formatters share that zone,
 * so a parsed time is shown unchanged.
 */
public class DateUtil {

   private static TimeZone sTimeZone;

   /**
    * A blank timezone falls back to the device zone. No caller fixes what timezoneFormat means, so
    * it is not used.
    */
   public static void initialize(String timezone, String timezoneFormat) {
      sTimeZone = StringUtil.isBlankSpace(timezone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone.trim());
   }

   /**
    * Null until initialize() runs.
    */
   public static TimeZone getTimeZone() {
      return sTimeZone;
   }

   /**
    * A formatter for display text, in the default locale.
    */
   public static DateFormat createDateFormater(String pattern) {
      return withZone(new SimpleDateFormat(pattern, Locale.getDefault()));
   }

   /**
    * A parser for feed text, which is always written in US digits and names.
    */
   public static DateFormat createDateParser(String pattern) {
      return withZone(new SimpleDateFormat(pattern, Locale.US));
   }

   /**
    * Null for blank text or text that does not match the pattern.
    */
   public static Date parse(String text, String pattern) {
      if (StringUtil.isBlankSpace(text)) {
         return null;
      }
      try {
         return createDateParser(pattern).parse(text.trim());
      } catch (ParseException e) {
         return null;
      }
   }

   /**
    * Null for a null date.
    */
   public static String format(Date date, String pattern) {
      return date == null ? null : createDateFormater(pattern).format(date);
   }

   private static DateFormat withZone(DateFormat format) {
      if (sTimeZone != null) {
         format.setTimeZone((TimeZone) sTimeZone.clone());
      }
      return format;
   }
}
