/*
 * Describes one HTTP data request. Its public fields are what the caller fills in: URI, charset,
 * headers, cache and request modes, key generator, parameters, status filter and callback. Its
 * package-private fields hold per-execution state such as the resolved URIs, the cache key and
 * file, the lock and the header read from the cache. The obtain factories always build a new
 * instance; copy takes the public fields from another task and clears all execution state, and
 * recycle copies from an empty template to restore the defaults. KeyGenerator implementations
 * derive the cache key from a request.
 */
package com.garlavo.common.connection;

import android.text.TextUtils;

import com.garlavo.common.connection.cache.disc.DiscCache;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public final class HttpDataTask {
   /**
    * Used when the uri string has no bracketed charset prefix.
    */
   private static final String DEFAULT_CHARSET = "UTF-8";

   /**
    * Template that holds the default field values; recycle copies from it.
    */
   private static final HttpDataTask EMPTY_HTTP_DATA_REQUEST = new HttpDataTask();

   public String uri = null;
   public String charset = DEFAULT_CHARSET;

   public Header[] requestHeaders = null;

   public CacheMode cacheMode = null;
   public RequestMode requestMode = null;
   public KeyGenerator keyGenerator = null;
   public List<NameValuePair> parameters = null;

   public HttpDataStatusFilter statusFilter = null;
   public HttpDataExecutionCallback callback = null;

   URI rawUri = null;
   URI requestUri = null;

   File file = null;
   String key = null;
   DiscCache cache = null;
   ResultType resultType = null;
   ReentrantLock lock = null;

   HttpDataHeader header = null;

   List<NameValuePair> requestParameters = null;

   public static HttpDataTask obtain() {
      return new HttpDataTask();
   }

   public static HttpDataTask obtain(String uri) {
      HttpDataTask request = obtain();
      if (uri != null) {
         uri = uri.trim();
         request.uri = uri;
         if (uri.length() >= 2 && uri.charAt(0) == '[') {
            int i = uri.indexOf(']', 1);
            if (i != -1) {
               request.uri = uri.substring(i + 1);
               if (i > 1) {
                  request.charset = uri.substring(1, i);
               }
            }
         }
      }
      return request;
   }

   public static HttpDataTask obtain(String uri, RequestMode requestMode) {
      HttpDataTask request = obtain(uri);
      request.requestMode = requestMode;
      return request;
   }

   public static HttpDataTask obtain(String uri, boolean postRequest) {
      // A false flag maps to AUTO, since the enum has no separate GET mode.
      return obtain(uri, postRequest ? RequestMode.POST : RequestMode.AUTO);
   }

   public static HttpDataTask obtain(String uri, List<NameValuePair> parameters) {
      HttpDataTask request = obtain(uri);
      request.parameters = parameters;
      return request;
   }

   public static HttpDataTask obtain(String uri, List<NameValuePair> parameters, CacheMode cacheMode) {
      HttpDataTask request = obtain(uri, parameters);
      request.cacheMode = cacheMode;
      return request;
   }

   public void recycle() {
      copy(EMPTY_HTTP_DATA_REQUEST);
   }

   /**
    * Lists and arrays are shared by reference, not copied. Execution state is cleared so the copy
    * starts a fresh execution.
    */
   public void copy(HttpDataTask source) {
      uri = source.uri;
      charset = source.charset;
      requestHeaders = source.requestHeaders;
      cacheMode = source.cacheMode;
      requestMode = source.requestMode;
      keyGenerator = source.keyGenerator;
      parameters = source.parameters;
      statusFilter = source.statusFilter;
      callback = source.callback;

      rawUri = null;
      requestUri = null;

      file = null;
      key = null;
      cache = null;
      resultType = null;
      lock = null;

      header = null;

      requestParameters = null;
   }

   public static enum CacheMode {
      /**
       * The flags are, in order, readCache, readNetwork, readCacheOnError and storeCache. For
       * example, READ_CACHE_IF_NEEDED sets every flag except readCacheOnError.
       */
      READ_CACHE_ONLY(true, false, true, false),
      READ_NETWORK_ONLY(false, true, false, false),
      READ_CACHE_ON_ERROR(true, true, true, true),
      READ_CACHE_IF_NEEDED(true, true, false, true);

      public final boolean readCache;
      public final boolean readNetwork;
      public final boolean readCacheOnError;
      public final boolean storeCache;

      CacheMode(boolean readCache, boolean readNetwork, boolean readCacheOnError, boolean storeCache) {
         this.readCache = readCache;
         this.readNetwork = readNetwork;
         this.readCacheOnError = readCacheOnError;
         this.storeCache = storeCache;
      }
   }

   public static enum RequestMode {
      AUTO, POST
   }

   public static interface KeyGenerator {
      String generate(HttpDataTask request);
   }

   public static final class DefaultKeyGenerator implements KeyGenerator {
      private static DefaultKeyGenerator INSTANCE = new DefaultKeyGenerator();


      private DefaultKeyGenerator() {
      }

      public static DefaultKeyGenerator getInstance() {
         return INSTANCE;
      }

      @Override
      public String generate(HttpDataTask request) {
         if (request.parameters != null && !request.parameters.isEmpty()) {
            final StringBuilder builder = new StringBuilder(32);
            builder.append(HttpDataHeader.VERSION);
            builder.append(request.uri);
            builder.append('?');

            for (NameValuePair pair : request.parameters) {
               if (pair != null) {
                  builder.append(pair.getName());
                  builder.append('=');
                  builder.append(pair.getValue());
                  builder.append('&');
               }
            }

            return builder.toString();
         }
         return HttpDataHeader.VERSION + request.uri;
      }
   }

   public static final class FilterableKeyGenerator implements KeyGenerator {
      private final HashSet<String> mExceptParams = new HashSet<String>();

      /**
       * Excluded names are trimmed and, because format returns its input unchanged, matched
       * exactly as given, case included.
       */
      public FilterableKeyGenerator(String... exceptParams) {
         if (exceptParams != null) {
            for (String param : exceptParams) {
               if (param != null) {
                  mExceptParams.add(format(param.trim()));
               }
            }
         }
      }

      @Override
      public String generate(HttpDataTask request) {
         // Works from requestUri and requestParameters, not the public fields; requestUri must be
         // set before generate, or the first call on it throws NullPointerException.
         final URI uri = request.requestUri;
         final List<NameValuePair> parameters = request.requestParameters;
         final StringBuilder builder = new StringBuilder(32);

         String temp = uri.getScheme();
         if (temp != null) {
            builder.append(temp);
            builder.append(':');
         }
         // The key is rebuilt from raw components in this order: scheme, authority, path, filtered
         // query, extra parameters and fragment.
         if (uri.isOpaque()) {
            builder.append(uri.getRawSchemeSpecificPart());
         } else {
            temp = uri.getRawAuthority();
            if (temp != null) {
               builder.append("//");
               builder.append(temp);
            }
            temp = uri.getRawPath();
            if (temp != null) {
               builder.append(temp);
            }

            // The separator starts as '?' and becomes '&' once any query text has been appended,
            // so appended parameters join the query correctly.
            char separator = '?';
            temp = getRawQuery(uri);
            if (temp != null) {
               separator = '&';
               builder.append('?');
               builder.append(temp);
            }
            if (parameters != null) {
               for (NameValuePair parameter : parameters) {
                  if (parameter != null) {
                     final String name = parameter.getName();
                     if (name != null) {
                        final String trimmed = name.trim();
                        // Blank names and excluded names are dropped. The value is appended raw,
                        // so a null value appears as "null".
                        final boolean containName = trimmed.length() != 0 && !mExceptParams.contains(format(trimmed));
                        if (containName) {
                           builder.append(separator);
                           builder.append(trimmed);
                           builder.append('=');
                           builder.append(parameter.getValue());
                           separator = '&';
                        }
                     }
                  }
               }
            }
         }
         // The fragment is appended for opaque and hierarchical URIs alike.
         temp = uri.getRawFragment();
         if (temp != null) {
            builder.append('#');
            builder.append(temp);
         }

         return builder.toString();
      }

      private String getRawQuery(URI uri) {
         String result = null;
         final String query = uri.getRawQuery();
         if (TextUtils.isEmpty(query)) {
            return null;
         }

         final char separator = '&';
         // A leading '&' lets every parameter, the first one included, be found as "&name=". For
         // query "a=1&t=5&b=2" with t excluded, remain is "&a=1&t=5&b=2", begin is 4 and
         // parameterEnd is 8, so current becomes "&a=1" + "&b=2". Only the first occurrence of
         // each excluded name is removed.
         String remain = separator + format(query.trim());
         for (String except : mExceptParams) {
            String current = null;
            final String exceptParam = separator + except + '=';
            final int begin = remain.indexOf(exceptParam);
            if (begin >= 0) {
               final int parameterEnd = remain.indexOf(separator, begin + exceptParam.length());
               if (begin != 0) {
                  current = concat(current, remain.substring(0, begin).trim());
               }
               if (parameterEnd != -1) {
                  current = concat(current, remain.substring(parameterEnd));
               }
               if (current != null && current.length() > 1) {
                  remain = current;
                  continue;
               }
               // nothing left of the query once the excluded parameter is removed
               return result;
            }
         }
         // Drops the leading '&'; an empty remainder becomes null, so no bare '?' is appended.
         result = remain.substring(1).trim();
         return result.length() == 0 ? null : result;
      }

      private static String format(String value) {
         return value;
      }

      private static String concat(String left, String right) {
         // A null left side yields just the right side, so the first piece starts the string.
         return left != null ? left + right : right;
      }
   }

   /**
    * Labels where a result came from; the dirty and cache flags are copied into HttpDataResult,
    * and CACHE_ERROR is the only dirty type.
    */
   enum ResultType {
      NETWORK("NETWORK", false, false),
      CACHE("CACHE", false, true),
      CACHE_304("304 CACHE", false, true),
      CACHE_ERROR("DIRTY CACHE", true, true);

      final String name;
      final boolean dirty;
      final boolean cache;

      ResultType(String name, boolean dirty, boolean cache) {
         this.cache = cache;
         this.dirty = dirty;
         this.name = name;
      }
   }
}
