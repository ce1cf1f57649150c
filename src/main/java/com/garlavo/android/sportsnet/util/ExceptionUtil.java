/*
 * Holds text fragments of HTTP 404 responses, and of the JSON parse error raised when an HTML page
 * arrives instead of a JSON object.
 */
package com.garlavo.android.sportsnet.util;

public class ExceptionUtil {

    public static final String EPG_NOT_FOUND_MARK_1 = "404 Not Found";
    public static final String EPG_NOT_FOUND_MARK_2 = "was not found on this server";

    public static String ERROR_JSON_CONVENT_FAILED = "Value <!DOCTYPE of type java.lang.String cannot be converted to JSONObject";
    public static String ERROR_SERVER_DOWN_FAILED = "HTTP Status 404";
}
