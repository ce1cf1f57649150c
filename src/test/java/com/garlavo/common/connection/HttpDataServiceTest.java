/*
 * Runs HttpDataService against a JDK HttpServer on a free localhost port. handle answers by path:
 * /echo reflects method, query, body and two headers; /etag always sends an ETag and answers 304
 * to a matching If-None-Match; /flaky gives 200 once and then 500; /login sets two cookies;
 * /whoami echoes the Cookie header; any other path gives 404. setUp gives the service a disc
 * cache, READ_CACHE_IF_NEEDED as default mode and no cookies before each test.
 */
package com.garlavo.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpDataServiceTest {
   private HttpServer mServer;
   private String mBase;
   /**
    * Counts /flaky requests, so only the first one succeeds.
    */
   private int mFlakyCalls;
   /**
    * The last If-None-Match seen on /etag, checked to prove the second request was conditional.
    */
   private String mIfNoneMatch;

   @Before
   public void setUp() throws IOException {
      // Port 0 lets the system choose a free port; mBase is read only after the server is bound.
      mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      mServer.createContext("/", this::handle);
      mServer.start();
      mBase = "http://localhost:" + mServer.getAddress().getPort();

      Context context = RuntimeEnvironment.getApplication();
      HttpDataService.initialize(context);
      HttpDataService.setDiscCache(HttpDataService.newDiscCache(context));
      HttpDataService.setDefaultCacheMode(HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED);
      // Empties the cookie store so each test starts without cookies.
      HttpDataService.clearCookies();
   }

   @After
   public void tearDown() {
      mServer.stop(0);
   }

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      String body = "";
      int code = 200;
      switch (path) {
         case "/echo":
            // E.g. a GET of /echo?x=1 with no body gives "GET x=1  agent 1,2", the empty body
            // leaving two spaces.
            body = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                  + new String(exchange.getRequestBody().readAllBytes(), "UTF-8") + " "
                  + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                  + exchange.getRequestHeaders().getFirst("Geo-Coord");
            break;
         case "/etag":
            mIfNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            // Only the ETag this handler hands out gives 304.
            code = "\"v1\"".equals(mIfNoneMatch) ? 304 : 200;
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            body = "feed";
            break;
         case "/flaky":
            // The first call answers 200; every later call answers 500, both with the body "old".
            code = mFlakyCalls++ == 0 ? 200 : 500;
            body = "old";
            break;
         case "/login":
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            // keep carries Max-Age and sid does not, so only sid is a session cookie.
            exchange.getResponseHeaders().add("Set-Cookie", "keep=1; Max-Age=3600; Path=/");
            break;
         case "/whoami":
            // String.valueOf gives "null" when no Cookie header was sent, which the cookie test
            // expects.
            body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            break;
         default:
            code = 404;
      }
      byte[] bytes = body.getBytes("UTF-8");
      // For a 304 a length of -1 tells HttpServer to send no body.
      exchange.sendResponseHeaders(code, code == 304 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         if (code != 304) {
            out.write(bytes);
         }
      }
   }

   @Test
   public void getWithoutParametersAndFormPostWithThem() throws Exception {
      HttpDataService.setHttpHeaders(Collections.singletonMap("User-Agent", "agent"));
      Hashtable<String, String> geo = new Hashtable<String, String>();
      geo.put("Geo-Coord", "1,2");
      // Both headers show up in every echo below, so a second setHttpHeaders call adds to the
      // first rather than replacing it.
      HttpDataService.setHttpHeaders(geo);

      assertEquals("GET x=1  agent 1,2", HttpDataService.getRemoteData(mBase + "/echo?x=1"));
      List<NameValuePair> parameters = Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"),
            new BasicNameValuePair("b", "x y"));
      // Parameters are sent as a form body with the space encoded as %20, and no query string.
      assertEquals("POST null a=1&b=x%20y agent 1,2", HttpDataService.getRemoteData(mBase + "/echo", parameters));
      // The true flag makes it a POST with an empty body.
      assertEquals("POST null  agent 1,2", HttpDataService.getRemoteData(mBase + "/echo", true));
   }

   @Test
   public void cacheModes() throws Exception {
      // The first fetch stores the body and its ETag in the disc cache.
      assertEquals("feed", HttpDataService.getRemoteData(mBase + "/etag"));
      // the second answer is a 304 without a body, served from the cache
      assertEquals("feed", HttpDataService.getRemoteData(mBase + "/etag"));
      assertEquals("\"v1\"", mIfNoneMatch);
      // getCacheData reads the stored body without a request.
      assertEquals("feed", HttpDataService.getCacheData(mBase + "/etag"));

      String flaky = mBase + "/flaky";
      // The first call is answered 200, which caches "old".
      assertEquals("old", HttpDataService.getRemoteData(flaky, null, HttpDataTask.CacheMode.READ_CACHE_ON_ERROR));
      // The second call gets a 500 and is answered from the cache in this mode.
      assertEquals("old", HttpDataService.getRemoteData(flaky, null, HttpDataTask.CacheMode.READ_CACHE_ON_ERROR));
      try {
         // Under the default READ_CACHE_IF_NEEDED a 500 throws ConnectionException.
         HttpDataService.getRemoteData(flaky);
         fail("a 500 is served from the cache only on READ_CACHE_ON_ERROR");
      } catch (ConnectionException expected) {
      }
      try {
         // A URL never fetched has no cache entry, so getCacheData throws NotFoundException.
         HttpDataService.getCacheData(mBase + "/echo?never");
         fail("nothing cached");
      } catch (NotFoundException expected) {
      }
   }

   @Test
   public void notFoundAndRefusedConnection() throws Exception {
      try {
         HttpDataService.getRemoteData(mBase + "/missing");
         fail();
      } catch (NotFoundException expected) {
      }
      int port;
      // Binding and closing a socket yields a port nothing listens on, so the request below is
      // refused.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      try {
         HttpDataService.getRemoteData("http://localhost:" + port + "/feed");
         fail();
      } catch (ConnectionException expected) {
         // The refused connection is wrapped in a ConnectionException with the IOException as its
         // cause.
         assertTrue(expected.getCause() instanceof IOException);
      }
   }

   @Test
   public void sessionCookieKeptThenCleared() throws Exception {
      // Posted (true) to collect both Set-Cookie headers.
      HttpDataService.getRemoteData(mBase + "/login", true);
      String cookies = HttpDataService.getRemoteData(mBase + "/whoami");
      assertTrue(cookies, cookies.contains("sid=abc") && cookies.contains("keep=1"));

      // false leaves cookies with a Max-Age, so only keep=1 is sent next.
      HttpDataService.clearCookies(false);
      assertEquals("keep=1", HttpDataService.getRemoteData(mBase + "/whoami"));
      // true removes every cookie, so no Cookie header is sent and /whoami answers "null".
      HttpDataService.clearCookies(true);
      assertEquals("null", HttpDataService.getRemoteData(mBase + "/whoami"));
   }
}
