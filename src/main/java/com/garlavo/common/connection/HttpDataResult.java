/*
 * Immutable outcome of an HTTP data fetch: the body string plus whether it came from the cache and
 * whether that cached copy is dirty, both taken from the ResultType.
 */
package com.garlavo.common.connection;

public final class HttpDataResult {
   public final boolean dirty;
   public final boolean cache;
   public final String data;

   HttpDataResult(String data, HttpDataTask.ResultType type) {
      this.dirty = type.dirty;
      this.cache = type.cache;
      this.data = data;
   }

   @Override
   public String toString() {
      String result = null;
      if (cache) {
         result = concat(result, "[CACHE] ");
      }
      if (dirty) {
         result = concat(result, "[DIRTY] ");
      }
      return concat(result, data != null ? data : "null");
   }

   /**
    * A join that accepts null on either side. With both flags set toString gives "[CACHE] [DIRTY]
    * body"; with neither it gives just the body, or "null" when the body is null.
    */
   private static String concat(String src, String dest) {
      return src != null ? (dest != null ? src + dest : src) : dest;
   }
}
