/*
 * Builds namespaced keys from the prefix set by initialize, then the key object's class simple
 * name, a dot, and the key's own string form.
 */
package com.garlavo.common.application.extra;

public final class Extras {
   private static final String SEPARATOR = ".";

   private static String sPackagePrefix;

   public static void initialize(String packageName) {
      Extras.sPackagePrefix = packageName + SEPARATOR;
   }

   public static String key(ExtraKey key) {
      // If initialize has not run, the prefix is null and string concatenation starts the key with
      // "null".
      return sPackagePrefix + key.getClass().getSimpleName() + SEPARATOR + key;
   }
}
