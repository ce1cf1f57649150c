/*
 * Checks that feed text becomes filled beans. JSON objects fill fields whose names match their
 * keys, through JSONAutoFill or CommonParser, including nested objects and arrays of beans.
 * JSONParser.formatJSJSON turns a JavaScript EPG script into JSON array text. An HTML page parsed
 * as JSON must fail with a ParserException wrapping a JSONException. XML fills fields from
 * elements or attributes under the root or under a path.
 */
package com.garlavo.common.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.android.sportsnet.bean.account.RogersLoginResult;
import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.android.sportsnet.bean.game.GameSchedule;
import com.garlavo.android.sportsnet.bean.sport.CheckGamesResult;
import com.garlavo.android.sportsnet.bean.sport.Sport;
import com.garlavo.android.sportsnet.util.ExceptionUtil;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.parser.reflect.JSONAutoFill;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Feed texts as gaps/framework.md section 4 gives them, parsed into the app's beans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParsersTest {
   /**
    * One schedule entry, reused inside the schedule feed. The asserts expect gs "1" to make the
    * game live with gt type "live", noAccess "false" to give access, and a JSON null logo to leave
    * getLogo() null.
    */
   private static final String GAME = "{\"id\":\"g1\",\"date\":\"2014-03-05T19:30:00.000\",\"isGame\":true,"
         + "\"home_team_name\":\"Toronto\",\"home_score\":3,\"away_team_name\":\"Montreal\",\"gs\":\"1\","
         + "\"league\":\"1\",\"noAccess\":\"false\",\"logo\":null}";

   @Test
   public void jsonFeedsFillBeansByFieldName() throws Exception {
      Sport sport = new Sport();
      // The label comes back upper-cased, category_id lands in categoryId, and the upper-case key
      // MODELNAME fills its field unchanged.
      JSONAutoFill.fill(sport, JSONParser.parseObjectFromJSON("{\"sports\":[{\"value\":\"hockey\",\"label\":\"Hockey\","
            + "\"leagues\":[{\"id\":\"1\",\"name\":\"NHL\",\"category_id\":\"7\",\"MODELNAME\":\"nhl\"}]}]}")
            .getJSONArray("sports").getJSONObject(0));
      assertEquals("HOCKEY", sport.getUpperCaseLabel());
      assertEquals("7", sport.getLeagues()[0].getCategoryId());
      assertEquals("nhl", sport.getLeagues()[0].getMODELNAME());
      // The feed gives one league, yet two come back, so getAllLeagues adds one entry beyond the
      // feed's leagues.
      assertEquals(2, sport.getAllLeagues("All").length);

      // The nested paging object and the schedule array fill a nested bean and a Game array.
      // totalPages is read back as an int, while home_score 3 is read back as the string "3".
      GameSchedule schedule = CommonParser.parseFromString("{\"currentDate\":\"2014-03-05T12:00:00.000\","
            + "\"paging\":{\"pageNumber\":1,\"totalPages\":2,\"count\":20},\"schedule\":[" + GAME + "]}", new GameSchedule());
      assertEquals(2, schedule.getPaging().getTotalPages());
      assertEquals("2014-03-05T12:00:00.000", schedule.getCurrentDate());
      Game game = schedule.getSchedule()[0];
      // Three flags are joined in one assert, so a failure doesn't say which flag was false.
      assertTrue(game.isGame() && game.isLive() && game.hasAccess());
      assertEquals("3", game.getHomeScore());
      assertEquals("1", game.getLeagueId());
      assertNull(game.getLogo());
      assertEquals("live", game.getGtType());

      // gs "final" is a value the bean refuses. fill must throw ParserException, so reaching
      // fail() means the value was accepted.
      try {
         JSONAutoFill.fill(new Game(), new JSONObject("{\"gs\":\"final\"}"));
         fail();
      } catch (ParserException expected) {
      }
   }

   @Test
   public void epgScriptBecomesJsonArray() throws Exception {
      // After Java unescaping, this is JavaScript rather than JSON. It has unquoted keys, a
      // single-quoted string with \' inside, a double-quoted one with \" inside, a boolean, and
      // the exponent number 1.5e2. It is wrapped in "var epg = " and ";\n".
      String js = "var epg = [{d:90, t:'NHL', e:'Leafs at \\'Habs\\'', su:\"say \\\"hi\\\"\", "
            + "se:'2014-03-05T19:30:00.000', live:true, r:1.5e2}];\n";
      // The converted text is wrapped in an object so that JSONObject parses it. This only works
      // if formatJSJSON returns a valid JSON array.
      JSONArray epgs = new JSONObject("{\"epgs\":" + JSONParser.formatJSJSON(js) + "}").getJSONArray("epgs");
      JSONObject epg = epgs.getJSONObject(0);
      assertEquals(90, epg.getInt("d"));
      assertEquals("Leafs at 'Habs'", epg.getString("e"));
      assertEquals("say \"hi\"", epg.getString("su"));
      assertEquals("2014-03-05T19:30:00.000", epg.getString("se"));
      assertTrue(epg.getBoolean("live"));
      // 1.5e2 is 150, so the exponent survives the conversion as a number.
      assertEquals(150, epg.getInt("r"));
      // A callback wrapper cb(...); is stripped too, leaving exactly the array text.
      assertEquals("[{\"d\":1}]", JSONParser.formatJSJSON("cb([{\"d\":1}]);"));
   }

   @Test
   public void geoBlockPageGivesParserExceptionWithJsonCause() {
      try {
         // An HTML page, such as a region block returns in place of the JSON feed.
         JSONParser.parseObjectFromJSON("<!DOCTYPE html><html><body>Not available in your region</body></html>");
         fail();
      } catch (ParserException e) {
         assertTrue(e.getCause() instanceof JSONException);
         // The cause's message must carry ExceptionUtil.ERROR_JSON_CONVENT_FAILED, so this failure
         // can be told apart from other ones by its message.
         assertTrue(e.getCause().getMessage().contains(ExceptionUtil.ERROR_JSON_CONVENT_FAILED));
      }
   }

   @Test
   public void xmlFeedsFillFieldsUnderRootOrPath() throws Exception {
      String xml = "<result><code>refresh</code><data isLoggedIn=\"false\"><code>LoginSuccess</code>"
            + "<isLoggedIn>\n true </isLoggedIn></data></result>";
      // code is taken from result/code ("refresh"), not from data/code. isLoggedIn comes from the
      // element text "\n true " trimmed to "true", which is chosen over the attribute's "false".
      CheckGamesResult check = CommonParser.parseFromString(xml, new CheckGamesResult());
      assertEquals("refresh", check.getCode());
      assertEquals("true", check.getIsLoggedIn());

      // The same XML gives the login bean data/code, so this bean reads its fields under the data
      // path.
      assertEquals("LoginSuccess", CommonParser.parseFromString(xml, new RogersLoginResult()).getCode());

      // With no isLoggedIn element, the attribute on data supplies "false". With no code element,
      // code stays null.
      CheckGamesResult fromAttribute = CommonParser.parseFromString("<result><data isLoggedIn=\"false\"/></result>",
            new CheckGamesResult());
      assertEquals("false", fromAttribute.getIsLoggedIn());
      assertNull(fromAttribute.getCode());

      try {
         // The closing tag doesn't match code, so DOMParser must reject the text with
         // ParserException.
         DOMParser.parseFromXml("<result><code>refresh</result>");
         fail();
      } catch (ParserException expected) {
      }
   }
}
