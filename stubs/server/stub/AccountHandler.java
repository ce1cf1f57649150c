/*
 * Stands in for the account server (locServer / locServer_Secure of the account config): sign-in,
 * token sign-in, sign-out, device unlink, forgot password, register, check username, session poll,
 * partner (Rogers) sign-in, publish point, order, subscription and billing. Users come from users.txt
 * of the data folder (plus those registered while it runs); sessions, tokens and the subscriptions
 * that test code gives live in memory.
 *
 * Every answer has one XML form:
 *   <result><code>CODE</code><data><field>value</field>...</data></result>
 * Paths under /secure/, fields are form (POST) or query parameters:
 *   login           username, password, deviceid -> loginsuccess | loginnotfound | loginfailed | the user's
 *                   code; or token -> loginsuccess | loginfailed. On success: Set-Cookie SNSESSION and data
 *                   token, username, givenName, hasSubscription, channelAccess, user_leagues
 *   logout          token, deviceid (all optional) -> logout; ends the session of the cookie and the token
 *   deviceunlink    token, deviceid -> unlinked; the token stops working
 *   forgotpassword  email -> passwordsent | loginnotfound
 *   sessionpoll     -> success, data isLoggedIn
 *   checkusername   username -> usernameavailable | usernameexists
 *   register        deviceid, username, password, givenName -> registersuccess | usernameexists |
 *                   registerfailed; with packageSummaryId or productId it is the subscription call -> unpaid
 *   order           packageId -> unpaid;  billing -> unpaid (data hasSubscription false)
 *   publishpoint    id, type, gt -> success with data path (a stream URL), only for a signed-in user whose
 *                   subscription covers the game's league; else noaccess (or notavailable: no such game
 *                   or not started)
 *   RogersLogin     username, password -> LoginSuccess (paid users only, with a session cookie) |
 *                   NoSubscription | InvalidUserNameOrPassword; the code is also under data
 * Subscription is a purchase check: every user of a data folder is unpaid; only test code, through
 * BackendServer.subscribe on the running stand-in, makes a user paid. No request grants it.
 */
package stub;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AccountHandler {
   private static final String COOKIE = "SNSESSION";

   /** username|password|givenName|login code */
   static final class User {
      final String[] f;

      User(String[] f) {
         this.f = Arrays.copyOf(f, 4);
      }
   }

   private final BackendServer mServer;
   private final Map<String, User> mSessions = new ConcurrentHashMap<>();
   private final Map<String, User> mTokens = new ConcurrentHashMap<>();
   private final Map<String, User> mRegistered = new ConcurrentHashMap<>();
   /** Paid users, as test code gave them: username (lower case) to { channelAccess, user_leagues }. */
   private final Map<String, String[]> mPaid = new ConcurrentHashMap<>();

   AccountHandler(BackendServer server) {
      mServer = server;
   }

   private User find(String username) throws IOException {
      for (String[] l : mServer.lines("users.txt")) {
         if (l[0].equalsIgnoreCase(username)) {
            return new User(l);
         }
      }
      return mRegistered.get(username.toLowerCase());
   }

   void subscribe(String username, boolean channelAccess, String leagues) {
      mPaid.put(username.toLowerCase(), new String[] { String.valueOf(channelAccess), leagues });
   }

   /** The user's { channelAccess, user_leagues }, or null when unpaid. */
   private String[] paid(User user) {
      return mPaid.get(user.f[0].toLowerCase());
   }

   /** The user of the request's session cookie, or null. */
   User user(BackendServer.Req r) {
      String id = r.cookie(COOKIE);
      return id == null ? null : mSessions.get(id);
   }

   void handle(BackendServer.Req r) throws IOException {
      Map<String, String> data = new LinkedHashMap<>();
      String code;
      User user;
      switch (r.path.substring(8)) {
         case "login":
            if (!r.get("token").isEmpty()) {
               user = mTokens.get(r.get("token"));
               code = user == null ? "loginfailed" : "loginsuccess";
            } else {
               user = find(r.get("username"));
               code = user == null ? "loginnotfound" : !user.f[1].equals(r.get("password")) ? "loginfailed"
                     : user.f[3] != null && !user.f[3].isEmpty() ? user.f[3] : "loginsuccess";
            }
            if (code.equals("loginsuccess")) {
               String token = r.get("token");
               if (token.isEmpty()) {
                  token = UUID.randomUUID().toString();
                  mTokens.put(token, user);
               }
               startSession(r, user);
               data.put("token", token);
               data.put("username", user.f[0]);
               data.put("givenName", user.f[2]);
               String[] paid = paid(user);
               data.put("hasSubscription", String.valueOf(paid != null));
               data.put("channelAccess", paid != null ? paid[0] : "false");
               data.put("user_leagues", paid != null ? paid[1] : "");
            }
            break;
         case "logout":
            String session = r.cookie(COOKIE);
            if (session != null) {
               mSessions.remove(session);
            }
            mTokens.remove(r.get("token"));
            r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
            code = "logout";
            break;
         case "deviceunlink":
            mTokens.remove(r.get("token"));
            code = "unlinked";
            break;
         case "forgotpassword":
            code = find(r.get("email")) != null ? "passwordsent" : "loginnotfound";
            break;
         case "sessionpoll":
            code = "success";
            data.put("isLoggedIn", String.valueOf(user(r) != null));
            break;
         case "checkusername":
            code = find(r.get("username")) != null ? "usernameexists" : "usernameavailable";
            break;
         case "register":
            if (!r.get("packageSummaryId").isEmpty() || !r.get("productId").isEmpty()) {
               code = unpaid(data);
            } else if (r.get("username").isEmpty() || r.get("password").isEmpty()) {
               code = "registerfailed";
            } else if (find(r.get("username")) != null) {
               code = "usernameexists";
            } else {
               mRegistered.put(r.get("username").toLowerCase(), new User(new String[] { r.get("username"),
                     r.get("password"), r.get("givenName"), "" }));
               code = "registersuccess";
               data.put("username", r.get("username"));
            }
            break;
         case "order":
         case "billing":
            code = unpaid(data);
            break;
         case "publishpoint":
            code = publishPoint(r, data);
            break;
         case "RogersLogin":
            user = find(r.get("username"));
            code = user == null || !user.f[1].equals(r.get("password")) ? "InvalidUserNameOrPassword"
                  : paid(user) == null ? "NoSubscription" : "LoginSuccess";
            if (code.equals("LoginSuccess")) {
               startSession(r, user);
            }
            data.put("code", code);
            break;
         default:
            BackendServer.send(r.ex, 404, "text/html", "<html><body><h1>HTTP Status 404 - " + r.path + "</h1></body></html>");
            return;
      }
      StringBuilder sb = new StringBuilder("<result><code>").append(code).append("</code><data>");
      data.forEach((k, v) -> sb.append('<').append(k).append('>').append(BackendServer.xml(v)).append("</").append(k).append('>'));
      BackendServer.send(r.ex, 200, "text/xml", sb.append("</data></result>").toString());
   }

   private void startSession(BackendServer.Req r, User user) {
      String id = UUID.randomUUID().toString();
      mSessions.put(id, user);
      r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
   }

   private static String unpaid(Map<String, String> data) {
      data.put("hasSubscription", "false");
      return "unpaid";
   }

   private String publishPoint(BackendServer.Req r, Map<String, String> data) throws IOException {
      BackendServer.Game game = null;
      for (BackendServer.Game g : mServer.games()) {
         game = g.id.equals(r.get("id")) ? g : game;
      }
      if (game == null || game.gs == 0) {
         return "notavailable";
      }
      User user = user(r);
      String[] paid = user == null ? null : paid(user);
      if (paid == null || !Arrays.asList(paid[1].split(",")).contains(game.league)) {
         return "noaccess";
      }
      data.put("path", "http://" + r.host + "/stream/" + r.get("type") + "/" + game.id + "/" + r.get("gt") + ".m3u8");
      return "success";
   }
}
