package com.garlavo.common.util;

/**
 * Reads config values, which may be missing: null or bad text never throws.
 */
public final class ParseUtil {

   private ParseUtil() {
   }

   /**
    * True only for "true" in any case; null gives false.
    */
   public static boolean parseBoolean(String value) {
      return value != null && Boolean.parseBoolean(value.trim());
   }

   public static int parseInt(String value, int defaultValue) {
      if (value == null) {
         return defaultValue;
      }
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }
}
