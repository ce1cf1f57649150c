/*
 * Runs each HttpDataTask through execute, which resolves the cache and request modes and parses
 * the URL. When a DiscCache is installed and the mode reads or stores it, execute also derives the
 * cache key, file and a per-key lock. Under that lock it reads the cached header, then either
 * answers from cache or calls fromNetwork. fromNetwork sends conditional headers, accepts or
 * rejects the status, stores the body and may fall back to the cached copy on failure. The
 * headers, defaults, cache, cookie dispatcher and one OkHttpClient with an in-memory cookie jar
 * are static and shared by all callers.
 */
package com.garlavo.common.connection;

import android.content.Context;

import com.garlavo.common.application.Log;
import com.garlavo.common.connection.cache.disc.DiscCache;
import com.garlavo.common.connection.cookie.CookieDispatcher;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.connection.util.StorageUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * Runs HttpDataTasks synchronously, on the calling thread (never the main one), and serves them
 * from the DiscCache as their CacheMode says. Tasks with a null cache or request mode take the
 * defaults set here.
 */
public final class HttpDataService {
   /**
    * Subdirectory that newDiscCache asks StorageUtil for.
    */
   private static final String CACHE_DIRECTORY = "http-data";

   /**
    * Headers sent with every request, in insertion order; guarded by synchronizing on the map
    * itself.
    */
   private static final Map<String, String> sHeaders = new LinkedHashMap<String, String>();
   /**
    * One lock per cache key, created on first use and kept for the life of the process, so every
    * task with the same key shares it.
    */
   private static final HashMap<String, ReentrantLock> sLocks = new HashMap<String, ReentrantLock>();
   private static final MemoryCookieJar sCookieJar = new MemoryCookieJar();

   /**
    * Used when a task leaves its cache mode null; the volatile fields let any thread change the
    * defaults.
    */
   private static volatile HttpDataTask.CacheMode sDefaultCacheMode = HttpDataTask.CacheMode.READ_NETWORK_ONLY;
   private static volatile HttpDataTask.RequestMode sDefaultRequestMode = HttpDataTask.RequestMode.AUTO;
   /**
    * Null until setDiscCache; while null, execute skips all cache reads and writes whatever the
    * mode.
    */
   private static volatile DiscCache sDiscCache;
   private static volatile CookieDispatcher sCookieDispatcher;
   private static volatile OkHttpClient sClient;

   private HttpDataService() {
   }

   /**
    * Builds the shared client up front; without this call the first request builds it.
    */
   public static void initialize(Context context) {
      client();
   }

   public static void setDefaultCacheMode(HttpDataTask.CacheMode mode) {
      sDefaultCacheMode = mode;
   }

   public static void setDefaultRequestMode(HttpDataTask.RequestMode mode) {
      sDefaultRequestMode = mode;
   }

   /**
    * Only builds the cache; requests use it once it is passed to setDiscCache.
    */
   public static DiscCache newDiscCache(Context context) {
      return new DiscCache(StorageUtil.getIndividualCacheDirectory(context, CACHE_DIRECTORY));
   }

   public static void setDiscCache(DiscCache cache) {
      sDiscCache = cache;
   }

   public static void setCookieDispatcher(CookieDispatcher dispatcher) {
      sCookieDispatcher = dispatcher;
   }

   /**
    * Merges the headers into those sent with every request; a header set before keeps its value
    * unless the map names it again.
    */
   public static void setHttpHeaders(Map<String, String> headers) {
      // A null value overwrites the earlier one and fromNetwork skips null values, so it stops
      // that header being sent.
      if (headers != null) {
         synchronized (sHeaders) {
            sHeaders.putAll(headers);
         }
      }
   }

   public static void clearCookies() {
      clearCookies(true);
   }

   /**
    * @param all true clears every cookie; false only the session ones (those without an expiry)
    */
   public static void clearCookies(boolean all) {
      sCookieJar.clear(all);
   }

   public static String getRemoteData(String url) throws ConnectionException, NotFoundException {
      return getRemoteData(HttpDataTask.obtain(url));
   }

   public static String getRemoteData(String url, boolean post) throws ConnectionException, NotFoundException {
      return getRemoteData(HttpDataTask.obtain(url, post));
   }

   public static String getRemoteData(String url, List<NameValuePair> parameters) throws ConnectionException,
         NotFoundException {
      return getRemoteData(HttpDataTask.obtain(url, parameters));
   }

   /**
    * needCache false reads the network only; true caches as READ_CACHE_IF_NEEDED does.
    */
   @Deprecated
   public static String getRemoteData(String url, List<NameValuePair> parameters, boolean needCache)
         throws ConnectionException, NotFoundException {
      return getRemoteData(url, parameters, needCache ? HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED
            : HttpDataTask.CacheMode.READ_NETWORK_ONLY);
   }

   public static String getRemoteData(String url, List<NameValuePair> parameters, HttpDataTask.CacheMode mode)
         throws ConnectionException, NotFoundException {
      return getRemoteData(HttpDataTask.obtain(url, parameters, mode));
   }

   /**
    * The callback hears about the result before it is returned, or about the error before it is
    * rethrown; unchecked exceptions reach the caller without a callback.
    */
   public static String getRemoteData(HttpDataTask task) throws ConnectionException, NotFoundException {
      try {
         final HttpDataResult result = execute(task);
         if (task.callback != null) {
            task.callback.onExecuted(task, result, null);
         }
         return result.data;
      } catch (ConnectionException e) {
         notifyError(task, e);
         throw e;
      } catch (NotFoundException e) {
         notifyError(task, e);
         throw e;
      }
   }

   @Deprecated
   public static String getCacheData(String url) throws ConnectionException, NotFoundException {
      return getRemoteData(HttpDataTask.obtain(url, null, HttpDataTask.CacheMode.READ_CACHE_ONLY));
   }

   private static void notifyError(HttpDataTask task, Exception e) {
      if (task.callback != null) {
         task.callback.onExecuted(task, null, e);
      }
   }

   private static HttpDataResult execute(HttpDataTask task) throws ConnectionException, NotFoundException {
      // A task's own modes win; the static defaults are read once here, so a concurrent change
      // cannot split one request.
      final HttpDataTask.CacheMode cacheMode = task.cacheMode != null ? task.cacheMode : sDefaultCacheMode;
      final HttpDataTask.RequestMode requestMode = task.requestMode != null ? task.requestMode : sDefaultRequestMode;
      // Any non-null parameter list turns the request into a POST, whatever the request mode.
      final boolean post = requestMode == HttpDataTask.RequestMode.POST || task.parameters != null;

      // A missing URL is reported as not found rather than as a connection failure.
      if (task.uri == null) {
         throw new NotFoundException("No url.");
      }
      // HttpUrl.parse returns null for anything that is not a well-formed http or https URL.
      final HttpUrl url = HttpUrl.parse(task.uri);
      if (url == null) {
         throw new ConnectionException("Bad url: " + task.uri, null);
      }
      task.rawUri = url.uri();
      task.requestUri = task.rawUri;
      task.requestParameters = post ? task.parameters : null;

      final DiscCache cache = sDiscCache;
      // Key, file and lock are derived only when a cache is installed and the mode reads or stores
      // it; a KeyGenerator on the task replaces the default one.
      if (cache != null && (cacheMode.readCache || cacheMode.storeCache)) {
         final HttpDataTask.KeyGenerator generator = task.keyGenerator != null ? task.keyGenerator
               : HttpDataTask.DefaultKeyGenerator.getInstance();
         task.cache = cache;
         task.key = generator.generate(task);
         task.file = cache.getFile(task.key);
         task.lock = lock(task.key);
      }

      // The lock is held across the header read, the network call and the cache write, so tasks
      // with the same key run one at a time through reading, fetching and storing.
      if (task.lock != null) {
         task.lock.lock();
      }
      try {
         // The cached header is read only when the mode reads the cache; with no header there is
         // no 304 handling and no error fallback.
         if (task.cache != null && cacheMode.readCache) {
            task.header = task.cache.readHeader(task.file);
         }
         // Modes that skip the network answer only from cache: no readable header means
         // NotFoundException.
         if (!cacheMode.readNetwork) {
            if (task.header == null) {
               throw new NotFoundException("No cache for " + task.uri);
            }
            return fromCache(task, HttpDataTask.ResultType.CACHE);
         }
         return fromNetwork(task, url, post, cacheMode);
      } finally {
         if (task.lock != null) {
            task.lock.unlock();
         }
      }
   }

   /**
    * Builds the request from the shared headers, the task's headers, conditional headers from the
    * cached entry and, for a POST, a form body. It then maps the response to a result, a cached
    * copy or an exception.
    */
   private static HttpDataResult fromNetwork(HttpDataTask task, HttpUrl url, boolean post,
         HttpDataTask.CacheMode cacheMode) throws ConnectionException, NotFoundException {
      final Request.Builder builder = new Request.Builder().url(url);
      synchronized (sHeaders) {
         for (Map.Entry<String, String> entry : sHeaders.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
               builder.header(entry.getKey(), entry.getValue());
            }
         }
      }
      // Task headers are applied after the shared ones, so a task header with the same name
      // replaces the shared value.
      if (task.requestHeaders != null) {
         for (Header header : task.requestHeaders) {
            builder.header(header.getName(), header.getValue());
         }
         Log.h(task.uri, task.requestHeaders);
      }
      // With a cached entry, If-Modified-Since and If-None-Match let the server answer 304 instead
      // of resending the body.
      if (task.header != null) {
         if (task.header.lastModified != null) {
            builder.header("If-Modified-Since", task.header.lastModified);
         }
         if (task.header.eTag != null) {
            builder.header("If-None-Match", task.header.eTag);
         }
      }
      // The task's charset, UTF-8 when unset, encodes the form and decodes the body; a charset the
      // response declares is not used.
      final Charset charset = Charset.forName(task.charset != null ? task.charset : "UTF-8");
      if (post) {
         final FormBody.Builder form = new FormBody.Builder(charset);
         if (task.requestParameters != null) {
            for (NameValuePair pair : task.requestParameters) {
               // Pairs with a null name are skipped and a null value is sent as an empty string; a
               // POST with no parameters sends an empty form.
               if (pair != null && pair.getName() != null) {
                  form.add(pair.getName(), pair.getValue() != null ? pair.getValue() : "");
               }
            }
         }
         builder.post(form.build());
      }
      if (task.requestParameters != null) {
         Log.url(task.uri, task.requestParameters);
      } else {
         Log.url(task.uri, post);
      }

      // try-with-resources closes the response on every path, including the early cache returns
      // and the throws.
      try (Response response = client().newCall(builder.build()).execute()) {
         final int code = response.code();
         // A 304 is served from the cache only when a header was sent; with no cached header it
         // goes on to the status check, where the default rule rejects it.
         if (code == 304 && task.header != null) {
            return fromCache(task, HttpDataTask.ResultType.CACHE_304);
         }
         // Without a status filter, only 2xx codes are accepted, as Response.isSuccessful decides.
         final boolean accepted = task.statusFilter != null ? task.statusFilter.accept(task, code)
               : response.isSuccessful();
         if (!accepted) {
            // NotFoundException is not an IOException, so a 404 escapes the catch below and never
            // falls back to the cache.
            if (code == 404) {
               throw new NotFoundException("HTTP 404: " + task.uri);
            }
            // Every other refused code is thrown as an IOException, so the catch below treats it
            // like a network failure.
            throw new IOException("HTTP " + code + ": " + task.uri);
         }
         final byte[] body = response.body().bytes();
         final String data = new String(body, charset);
         // The stored header keeps the charset name, so fromCache decodes with the same charset,
         // and keeps Last-Modified and ETag for the next conditional request.
         if (task.cache != null && cacheMode.storeCache) {
            final HttpDataHeader header = new HttpDataHeader();
            header.contentLength = body.length;
            header.charset = charset.name();
            header.lastModified = response.header("Last-Modified");
            header.eTag = response.header("ETag");
            // A failed cache write is only logged; the fresh data is still returned and
            // task.header keeps the older entry, if any.
            try {
               task.cache.put(task.file, header, body);
               task.header = header;
            } catch (IOException e) {
               Log.w("HttpDataService", "Can't cache " + task.uri + ": " + e);
            }
         }
         return result(task, data, HttpDataTask.ResultType.NETWORK);
      } catch (IOException e) {
         // Network failures and refused statuses other than 404 fall back to the cached copy only
         // when the mode allows it and a header was read.
         if (cacheMode.readCacheOnError && task.header != null) {
            return fromCache(task, HttpDataTask.ResultType.CACHE_ERROR);
         }
         throw new ConnectionException(e.getMessage(), e);
      }
   }

   /**
    * Decodes the cached body with the charset stored in its header, UTF-8 when none; an unknown
    * charset name or an unreadable file becomes a ConnectionException.
    */
   private static HttpDataResult fromCache(HttpDataTask task, HttpDataTask.ResultType type)
         throws ConnectionException {
      try {
         final byte[] body = task.cache.readBody(task.file);
         final String charset = task.header.charset != null ? task.header.charset : "UTF-8";
         return result(task, new String(body, charset), type);
      } catch (IOException e) {
         throw new ConnectionException("Can't read the cache of " + task.uri, e);
      }
   }

   /**
    * Records on the task where the data came from, so callers can tell network from cache after
    * the call.
    */
   private static HttpDataResult result(HttpDataTask task, String data, HttpDataTask.ResultType type) {
      task.resultType = type;
      Log.content(task.uri, type.name, data);
      return new HttpDataResult(data, type);
   }

   /**
    * Returns the existing lock for the key, or creates and keeps one, under sLocks so two threads
    * cannot create different locks for one key.
    */
   private static ReentrantLock lock(String key) {
      synchronized (sLocks) {
         ReentrantLock lock = sLocks.get(key);
         if (lock == null) {
            lock = new ReentrantLock();
            sLocks.put(key, lock);
         }
         return lock;
      }
   }

   /**
    * Double-checked creation: the volatile field lets threads skip the lock once the client
    * exists; the client connects within 20 seconds and reads within 30.
    */
   private static OkHttpClient client() {
      if (sClient == null) {
         synchronized (HttpDataService.class) {
            if (sClient == null) {
               sClient = new OkHttpClient.Builder().cookieJar(sCookieJar).connectTimeout(20, TimeUnit.SECONDS)
                     .readTimeout(30, TimeUnit.SECONDS).build();
            }
         }
      }
      return sClient;
   }

   /**
    * Keeps cookies in memory, replacing one of the same name, domain and path, and hands each
    * response's cookies to the CookieDispatcher.
    */
   private static final class MemoryCookieJar implements CookieJar {
      /**
       * Guarded by synchronizing on the list; both OkHttp callbacks and clear run under that lock.
       */
      private final List<Cookie> mCookies = new ArrayList<Cookie>();

      @Override
      public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
         final List<String> dispatched = new ArrayList<String>(cookies.size());
         synchronized (mCookies) {
            for (Cookie cookie : cookies) {
               final Iterator<Cookie> iterator = mCookies.iterator();
               while (iterator.hasNext()) {
                  final Cookie old = iterator.next();
                  if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                     iterator.remove();
                  }
               }
               mCookies.add(cookie);
               dispatched.add(cookie.toString());
            }
         }
         // The dispatcher runs outside the lock, with the request URL and each cookie in
         // Set-Cookie form; a response without cookies dispatches nothing.
         final CookieDispatcher dispatcher = sCookieDispatcher;
         if (dispatcher != null && !dispatched.isEmpty()) {
            dispatcher.dispatchCookies(url.toString(), dispatched);
         }
      }

      @Override
      public List<Cookie> loadForRequest(HttpUrl url) {
         final long now = System.currentTimeMillis();
         final List<Cookie> result = new ArrayList<Cookie>();
         synchronized (mCookies) {
            final Iterator<Cookie> iterator = mCookies.iterator();
            while (iterator.hasNext()) {
               final Cookie cookie = iterator.next();
               if (cookie.expiresAt() <= now) {
                  iterator.remove();
               } else if (cookie.matches(url)) {
                  result.add(cookie);
               }
            }
         }
         return result;
      }

      void clear(boolean all) {
         synchronized (mCookies) {
            final Iterator<Cookie> iterator = mCookies.iterator();
            while (iterator.hasNext()) {
               final boolean persistent = iterator.next().persistent();
               if (all || !persistent) {
                  iterator.remove();
               }
            }
         }
      }
   }
}
