package com.garlavo.common.parser;

import com.garlavo.common.parser.exception.ParserException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONParser {

    private JSONParser() {
    }

    /**
     * The JSONException stays the cause: a geo-block page is told by its message.
     */
    public static JSONObject parseObjectFromJSON(String json) throws ParserException {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new ParserException("Bad JSON.", e);
        }
    }

    /**
     * Turns a JavaScript payload such as "var epg = [{d:90, t:'NHL'}];" or "cb([...])" into the
     * bare JSON value: text outside the outermost brackets is dropped, bare names and single-quoted
     * strings get double quotes. true, false, null and numbers are kept.
     */
    public static String formatJSJSON(String js) {
        int start = indexOfAny(js, "[{", true);
        int end = indexOfAny(js, "]}", false);
        if (start < 0 || end < start) {
            return js.trim();
        }
        StringBuilder out = new StringBuilder(end - start + 16);
        int i = start;
        while (i <= end) {
            char c = js.charAt(i);
            if (c == '"' || c == '\'') {
                out.append('"');
                for (i++; i <= end && js.charAt(i) != c; i++) {
                    char s = js.charAt(i);
                    if (s == '\\' && i < end) {
                        char next = js.charAt(++i);
                        // \' is not a JSON escape; other escapes are passed on as they are
                        out.append(next == '\'' ? "'" : "\\" + next);
                    } else {
                        out.append(s == '"' ? "\\\"" : String.valueOf(s));
                    }
                }
                out.append('"');
                i++;
            } else if (Character.isJavaIdentifierPart(c)) {
                int wordEnd = i;
                while (wordEnd <= end && (Character.isJavaIdentifierPart(js.charAt(wordEnd)) || js.charAt(wordEnd) == '.')) {
                    wordEnd++;
                }
                String word = js.substring(i, wordEnd);
                boolean literal = Character.isDigit(c) || word.equals("true") || word.equals("false") || word.equals("null");
                out.append(literal ? word : '"' + word + '"');
                i = wordEnd;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static int indexOfAny(String text, String chars, boolean first) {
        int found = -1;
        for (int k = 0; k < chars.length(); k++) {
            int index = first ? text.indexOf(chars.charAt(k)) : text.lastIndexOf(chars.charAt(k));
            if (index >= 0 && (found < 0 || (first ? index < found : index > found))) {
                found = index;
            }
        }
        return found;
    }
}
