/*
 * Stands in for the app's backend servers, which can't be had here: the server config, the feeds
 * (sports, schedule, scoreboard, games state, EPG, live channel, logos), the account server (see
 * AccountHandler) and the QoS / heartbeat / analytics collectors. JDK only. Every answer is computed
 * from the request and the files of the data folder (system property stub.data, default stubs/data);
 * it listens on localhost, port stub.port (default 18080).
 *
 * Endpoints: /config.xml, /account/config.xml, /sports, /schedule?sid&lid&gid&date&pn&ps,
 * /scoreboard, /gamesstate?lids&pids&oids, /epg/yyyy-MM-dd.js, /ppt?channelId, /logo/**.png,
 * /page/*, /secure/* (account), and the recorded senders /qos, /hb, /b/ss/**.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class BackendServer {
   static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
   private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
   private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MMM d");

   /** One thing a QoS, heartbeat or analytics sender sent: its path and its query and form fields. */
   public static final class Record {
      public final String path;
      public final Map<String, String> fields;

      Record(String path, Map<String, String> fields) {
         this.path = path;
         this.fields = fields;
      }

      @Override
      public String toString() {
         return path + " " + fields;
      }
   }

   /** A game of games.txt as it stands at a given moment. */
   static final class Game {
      String id, league, sport, home, away;
      ZonedDateTime start, end;
      int gs;
      String homeScore = "", awayScore = "";
   }

   /** The parts of a request the handlers use: path, query and form fields merged, host, cookies. */
   static final class Req {
      final HttpExchange ex;
      final String path, host;
      final Map<String, String> q;

      Req(HttpExchange ex, Map<String, String> q, String host) {
         this.ex = ex;
         this.path = ex.getRequestURI().getPath();
         this.q = q;
         this.host = host;
      }

      String get(String name) {
         String v = q.get(name);
         return v == null ? "" : v.trim();
      }

      String cookie(String name) {
         for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String c : h.split(";")) {
               String[] kv = c.trim().split("=", 2);
               if (kv.length == 2 && kv[0].equals(name)) {
                  return kv[1];
               }
            }
         }
         return null;
      }
   }

   private final HttpServer mServer;
   private final Path mData;
   private final ZonedDateTime mStarted = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
   private final List<Record> mRecords = new CopyOnWriteArrayList<>();
   /** Game id to "state:score" as last served by the scoreboard: the client's last known state. */
   private Map<String, String> mLastBoard = new HashMap<>();
   private final AccountHandler mAccount = new AccountHandler(this);

   private BackendServer(int port, Path data) throws IOException {
      mData = data;
      mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      mServer.createContext("/", this::handle);
      mServer.start();
   }

   public static BackendServer start() {
      try {
         int port = Integer.parseInt(System.getProperty("stub.port", "18080"));
         BackendServer server = new BackendServer(port, Paths.get(System.getProperty("stub.data", "stubs/data")));
         System.out.println("stub: backend on http://localhost:" + port + " data " + server.mData.toAbsolutePath());
         return server;
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
   }

   public void stop() {
      mServer.stop(0);
   }

   /**
    * For test code alone: makes the user paid while this stand-in runs, with channel access or not
    * and the league ids (comma-separated) the subscription covers. No data file or setting can.
    */
   public void subscribe(String username, boolean channelAccess, String leagues) {
      mAccount.subscribe(username, channelAccess, leagues);
   }

   /** What the QoS, heartbeat and analytics senders sent, in order. */
   public List<Record> getRecords() {
      return mRecords;
   }

   private void handle(HttpExchange ex) throws IOException {
      try {
         Map<String, String> q = new LinkedHashMap<>();
         parseForm(ex.getRequestURI().getRawQuery(), q);
         parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
         String host = ex.getRequestHeaders().getFirst("Host");
         Req r = new Req(ex, q, host != null ? host : "localhost:" + mServer.getAddress().getPort());
         String p = r.path;
         if (ex.getRequestHeaders().containsKey("Geo-Coord")) {
            System.out.println("stub: Geo-Coord " + ex.getRequestHeaders().getFirst("Geo-Coord") + " on " + p);
         }
         if (p.equals("/config.xml") || p.equals("/account/config.xml")) {
            send(ex, 200, "text/xml", configXml(r.host, p.startsWith("/account/")));
         } else if (p.equals("/sports")) {
            sports(r);
         } else if (p.equals("/schedule")) {
            send(ex, 200, "application/json", schedule(r));
         } else if (p.equals("/scoreboard")) {
            send(ex, 200, "application/json", scoreboard(r));
         } else if (p.equals("/gamesstate")) {
            send(ex, 200, "text/xml", gamesState(r));
         } else if (p.startsWith("/epg/")) {
            epg(r);
         } else if (p.equals("/ppt")) {
            String path = "http://" + r.host + "/stream/channel/" + r.get("channelId") + "/live.m3u8";
            send(ex, 200, "application/json", "{\"path\":" + js(path) + ",\"channel247\":{\"android\":" + js(path)
                  + ",\"androidtab\":" + js(path) + "}}");
         } else if (p.startsWith("/logo/") && p.endsWith(".png")) {
            send(ex, 200, "image/png", png(p));
         } else if (p.startsWith("/page/")) {
            send(ex, 200, "text/html", "<html><body><h1>" + p.substring(6) + "</h1></body></html>");
         } else if (p.startsWith("/secure/")) {
            mAccount.handle(r);
         } else if (p.equals("/qos") || p.equals("/hb") || p.startsWith("/b/ss/")) {
            Record record = new Record(p, q);
            mRecords.add(record);
            System.out.println("stub: " + ex.getRequestMethod() + " " + record);
            send(ex, 200, "text/plain", "OK");
         } else {
            send(ex, 404, "text/html", "<html><body><h1>HTTP Status 404 - " + p + "</h1></body></html>");
         }
      } catch (Exception e) {
         e.printStackTrace();
         send(ex, 500, "text/plain", String.valueOf(e));
      } finally {
         ex.close();
      }
   }

   static void parseForm(String raw, Map<String, String> into) {
      if (raw == null || !raw.contains("=")) {
         return;
      }
      for (String pair : raw.split("&")) {
         String[] kv = pair.split("=", 2);
         into.merge(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "", (a, b) -> a + "|" + b);
      }
   }

   private static String dec(String s) {
      return URLDecoder.decode(s, StandardCharsets.UTF_8);
   }

   static void send(HttpExchange ex, int status, String type, String body) throws IOException {
      send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
   }

   static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.getResponseHeaders().set("Cache-Control", "no-store");
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
   }

   /** Data lines of a file: blank and # lines skipped, split at "|". */
   List<String[]> lines(String file) throws IOException {
      return Files.readAllLines(mData.resolve(file)).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
            .map(l -> l.split("\\|", -1)).collect(Collectors.toList());
   }

   private Map<String, String> config(String host) throws IOException {
      Map<String, String> m = new LinkedHashMap<>();
      for (String l : Files.readAllLines(mData.resolve("config.properties"))) {
         int i = l.indexOf('=');
         if (!l.startsWith("#") && i > 0) {
            m.put(l.substring(0, i).trim(), l.substring(i + 1).replace("${host}", host));
         }
      }
      return m;
   }

   private String configXml(String host, boolean account) throws IOException {
      StringBuilder sb = new StringBuilder("<config>");
      config(host).forEach((k, v) -> {
         boolean isAccount = k.startsWith("account.");
         if (isAccount == account && !k.startsWith("stub.")) {
            k = isAccount ? k.substring(8) : k;
            sb.append('<').append(k).append('>').append(xml(v)).append("</").append(k).append('>');
         }
      });
      return sb.append("</config>").toString();
   }

   static String xml(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   static String js(String s) {
      return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
   }

   private void sports(Req r) throws IOException {
      Map<String, String> conf = config(r.host);
      String mode = conf.getOrDefault("stub.sportsFeed", "ok");
      if (mode.equals("geoblock")) {
         send(r.ex, 200, "text/html", "<!DOCTYPE html><html><body><p>" + conf.get("geoBlockMsg") + "</p></body></html>");
         return;
      } else if (mode.equals("down")) {
         send(r.ex, 200, "text/html", "<html><body><h1>HTTP Status 404 - " + r.path + "</h1></body></html>");
         return;
      }
      Map<String, List<String[]>> bySport = new LinkedHashMap<>();
      for (String[] l : lines("sports.txt")) {
         bySport.computeIfAbsent(l[0], k -> new ArrayList<>()).add(l);
      }
      StringBuilder sb = new StringBuilder("{\"sports\":[");
      bySport.forEach((sport, leagues) -> {
         sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"value\":").append(js(sport))
               .append(",\"label\":").append(js(leagues.get(0)[1])).append(",\"leagues\":[");
         for (String[] l : leagues) {
            sb.append(l == leagues.get(0) ? "" : ",").append("{\"id\":").append(js(l[2])).append(",\"name\":")
                  .append(js(l[3])).append(",\"category_id\":").append(js(l[4])).append(",\"sport\":")
                  .append(js(sport)).append(",\"MODELNAME\":").append(js(l[5])).append('}');
         }
         sb.append("]}");
      });
      send(r.ex, 200, "application/json", sb.append("]}").toString());
   }

   ZoneId zone() throws IOException {
      return ZoneId.of(config("localhost").getOrDefault("timezone", "UTC"));
   }

   /** Every game of games.txt, sorted by start, with its state and score at this moment. */
   List<Game> games() throws IOException {
      ZoneId zone = zone();
      ZonedDateTime now = ZonedDateTime.now(zone), started = mStarted.withZoneSameInstant(zone);
      Map<String, String> sportOf = new HashMap<>();
      for (String[] l : lines("sports.txt")) {
         sportOf.put(l[2], l[0]);
      }
      List<Game> games = new ArrayList<>();
      for (String[] l : lines("games.txt")) {
         Game g = new Game();
         g.id = l[0];
         g.league = l[1];
         g.sport = sportOf.get(l[1]);
         String[] s = l[2].split(" ");
         g.start = s[0].startsWith("now") ? started.plusMinutes(Integer.parseInt(s[0].substring(3)))
               : started.toLocalDate().plusDays(Integer.parseInt(s[0].substring(1))).atTime(LocalTime.parse(s[1])).atZone(zone);
         int minutes = Integer.parseInt(l[3]);
         g.end = g.start.plusMinutes(minutes);
         g.home = l[4];
         g.away = l[5];
         long elapsed = Duration.between(g.start, now).toMinutes();
         g.gs = elapsed < 0 ? 0 : elapsed < minutes ? 1 : elapsed < minutes + 360 ? 2 : 3;
         if (g.gs > 0) {
            String[] score = l[6].split("-");
            double part = Math.min(1.0, elapsed / (double) minutes);
            g.homeScore = String.valueOf((int) (Integer.parseInt(score[0]) * part));
            g.awayScore = String.valueOf((int) (Integer.parseInt(score[1]) * part));
         }
         games.add(g);
      }
      games.sort((a, b) -> a.start.compareTo(b.start));
      return games;
   }

   private String gameJson(Game g, Map<String, String[]> teams, String host) {
      String[] home = teams.getOrDefault(g.home, new String[] { g.home, "", "" });
      String[] away = teams.getOrDefault(g.away, new String[] { g.away, "", "" });
      return "{\"id\":" + js(g.id) + ",\"date\":" + js(ISO.format(g.start)) + ",\"dateTimeGMT\":"
            + js(ISO.format(g.start.withZoneSameInstant(ZoneOffset.UTC))) + ",\"endDateTimeGMT\":"
            + js(ISO.format(g.end.withZoneSameInstant(ZoneOffset.UTC))) + ",\"logo\":"
            + js("http://" + host + "/logo/league/" + g.league + ".png") + ",\"isGame\":true,\"home_id\":" + js(g.home)
            + ",\"home_team\":" + js(home[1]) + ",\"home_score\":" + js(g.homeScore) + ",\"home_team_name\":"
            + js(home[2]) + ",\"away_id\":" + js(g.away) + ",\"away_team\":" + js(away[1]) + ",\"away_score\":"
            + js(g.awayScore) + ",\"away_team_name\":" + js(away[2]) + ",\"program_id\":" + js("p" + g.id)
            + ",\"gs\":" + g.gs + ",\"sport\":" + js(g.sport) + ",\"league\":" + js(g.league)
            + ",\"noAccess\":\"false\"}";
   }

   private String gamesJson(List<Game> games, String host) throws IOException {
      Map<String, String[]> teams = new HashMap<>();
      for (String[] t : lines("teams.txt")) {
         teams.put(t[0], t);
      }
      return games.stream().map(g -> gameJson(g, teams, host)).collect(Collectors.joining(",", "[", "]"));
   }

   /** The week around the asked date (today if none), filtered by sport, league and game, paged. */
   private String schedule(Req r) throws IOException {
      ZonedDateTime now = ZonedDateTime.now(zone());
      LocalDate anchor = r.get("date").isEmpty() ? now.toLocalDate() : LocalDate.parse(r.get("date"), MDY);
      LocalDate from = anchor.minusDays(3), to = anchor.plusDays(3);
      List<Game> games = new ArrayList<>();
      for (Game g : games()) {
         LocalDate day = g.start.toLocalDate();
         if (!day.isBefore(from) && !day.isAfter(to) && (r.get("sid").isEmpty() || r.get("sid").equals(g.sport))
               && (r.get("lid").isEmpty() || r.get("lid").equals(g.league))
               && (r.get("gid").isEmpty() || r.get("gid").equals(g.id))) {
            games.add(g);
         }
      }
      int ps = Math.max(1, r.get("ps").isEmpty() ? 20 : Integer.parseInt(r.get("ps")));
      int pn = Math.max(1, r.get("pn").isEmpty() ? 1 : Integer.parseInt(r.get("pn")));
      int pages = Math.max(1, (games.size() + ps - 1) / ps);
      List<Game> page = games.subList(Math.min(games.size(), (pn - 1) * ps), Math.min(games.size(), pn * ps));
      return "{\"previousDate\":" + js(MDY.format(anchor.minusDays(7))) + ",\"nextDate\":"
            + js(MDY.format(anchor.plusDays(7))) + ",\"startDate\":" + js(SHORT.format(from)) + ",\"endDate\":"
            + js(SHORT.format(to)) + ",\"currentDate\":" + js(ISO.format(now)) + ",\"paging\":{\"pageNumber\":" + pn
            + ",\"totalPages\":" + pages + ",\"count\":" + games.size() + "},\"schedule\":" + gamesJson(page, r.host) + "}";
   }

   private List<Game> today() throws IOException {
      LocalDate today = LocalDate.now(zone());
      return games().stream().filter(g -> g.start.toLocalDate().equals(today)).collect(Collectors.toList());
   }

   private static String board(Game g) {
      return g.gs + ":" + g.homeScore + "-" + g.awayScore;
   }

   /** Today's games; what it serves becomes the client's last known state for the games-state check. */
   private synchronized String scoreboard(Req r) throws IOException {
      List<Game> games = today();
      mLastBoard = games.stream().collect(Collectors.toMap(g -> g.id, BackendServer::board));
      return "{\"currentDate\":" + js(ISO.format(ZonedDateTime.now(zone()))) + ",\"schedule\":"
            + gamesJson(games, r.host) + "}";
   }

   /**
    * code "refresh" when the live / upcoming / final-dvr id lists the client sent differ from today's
    * games, or a state or score changed since the last scoreboard; isLoggedIn from the session cookie.
    */
   private synchronized String gamesState(Req r) throws IOException {
      List<Game> games = today();
      boolean changed = false;
      String[] sent = { r.get("lids"), r.get("pids"), r.get("oids") };
      int[] states = { 1, 0, 2 };
      for (int i = 0; i < 3; i++) {
         int gs = states[i];
         Set<String> now = games.stream().filter(g -> g.gs == gs).map(g -> g.id).collect(Collectors.toCollection(TreeSet::new));
         changed |= !now.equals(new TreeSet<>(Arrays.asList(sent[i].isEmpty() ? new String[0] : sent[i].split(","))));
      }
      for (Game g : games) {
         changed |= !board(g).equals(mLastBoard.get(g.id));
      }
      return "<result><code>" + (changed ? "refresh" : "nochange") + "</code><data><isLoggedIn>"
            + (mAccount.user(r) != null) + "</isLoggedIn><currentDate>" + ISO.format(ZonedDateTime.now(zone()))
            + "</currentDate></data></result>";
   }

   /** The asked day's guide; the listing of epg.txt is today's, other days are "not found". */
   private void epg(Req r) throws IOException {
      String day = r.path.substring(5).replace(".js", "");
      LocalDate date = LocalDate.parse(day);
      if (!date.equals(LocalDate.now(zone()))) {
         send(r.ex, 404, "text/html", "<html><head><title>404 Not Found</title></head><body><p>The requested URL "
               + r.path + " was not found on this server.</p></body></html>");
         return;
      }
      StringBuilder sb = new StringBuilder("[");
      for (String[] l : lines("epg.txt")) {
         ZonedDateTime start = date.atTime(LocalTime.parse(l[0])).atZone(zone());
         sb.append(sb.length() > 1 ? "," : "").append("{\"d\":").append(l[1]).append(",\"t\":").append(js(l[2]))
               .append(",\"e\":").append(js(l[3])).append(",\"su\":").append(js(l[4])).append(",\"se\":")
               .append(js(ISO.format(start))).append(",\"ed\":")
               .append(js(ISO.format(start.plusMinutes(Integer.parseInt(l[1]))))).append('}');
      }
      send(r.ex, 200, "application/javascript", sb.append(']').toString());
   }

   /** A 24x24 placeholder: a square in a colour taken from the logo's path, with a dark border. */
   private static byte[] png(String path) throws IOException {
      System.setProperty("java.awt.headless", "true");
      BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
      int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
      for (int x = 0; x < 24; x++) {
         for (int y = 0; y < 24; y++) {
            img.setRGB(x, y, x < 2 || y < 2 || x > 21 || y > 21 ? 0x333333 : rgb);
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
   }
}
