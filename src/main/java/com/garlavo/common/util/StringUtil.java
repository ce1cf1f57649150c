package com.garlavo.common.util;

public final class StringUtil {

   private StringUtil() {
   }

   /**
    * True for null, "" and text made only of whitespace.
    */
   public static boolean isBlankSpace(String text) {
      return text == null || text.trim().length() == 0;
   }
}
