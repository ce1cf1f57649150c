/*
 * Static logging facade over android.util.Log with one global app name, version and on/off switch
 * set by initialize. Tags are prefixed with the app name and messages with the version in
 * brackets. The URL, header and content helpers build their message in a per-thread reusable
 * StringBuffer and log it under the app name plus _URL, _HEADER or _CONTENT. When logging is off,
 * no method writes anything.
 */
package com.garlavo.common.application;

import java.lang.ref.SoftReference;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;

public class Log {

    private static final String KEY_SEPARATOR = ": ";

    private static final String LINE_SEPARATOR = "\r\n";

    private static volatile String sAppName = "";

    /**
     * Until initialize sets it, string concatenation renders this as "[null]" in every message.
     */
    private static volatile String sVersion;

    /**
     * Logging is on by default, before initialize is called.
     */
    private static volatile boolean sLog = true;

    /**
     * One buffer per thread, held softly so the collector may reclaim it under memory pressure;
     * currentBuffer then creates a new one.
     */
    private static final ThreadLocal<SoftReference<StringBuffer>> THREAD_LOCAL = new ThreadLocal<SoftReference<StringBuffer>>();

    private Log() {

    }

    public static void initialize(String appName, String version, boolean log) {
        sAppName = appName;
        sVersion = version;
        sLog = log;
    }

    public static boolean isLog() {
        return sLog;
    }

    /**
     * Returns null when logging is off.
     */
    public static String getTag() {
        return sLog ? (sAppName + "_URL") : null;
    }

    /**
     * With logging on and app name "Demo", "Player" becomes "Demo_Player"; with logging off the
     * prototype is returned unchanged.
     */
    public static String getTag(String prototype) {
        return sLog ? generateTag(prototype) : prototype;
    }

    /**
     * Null messages are dropped rather than logged.
     */
    public static void e(String tag, String string) {
        if (string != null && sLog) {
            android.util.Log.e(generateTag(tag), appendVersion(string));
        }
    }

    public static void d(String tag, String string) {
        if (string != null && sLog) {
            android.util.Log.d(generateTag(tag), appendVersion(string));
        }
    }

    public static void i(String tag, String string) {
        if (string != null && sLog) {
            android.util.Log.i(generateTag(tag), appendVersion(string));
        }
    }

    public static void w(String tag, String string) {
        if (string != null && sLog) {
            android.util.Log.w(generateTag(tag), appendVersion(string));
        }
    }

    public static void v(String tag, String string) {
        if (string != null && sLog) {
            android.util.Log.v(generateTag(tag), appendVersion(string));
        }
    }

    public static void url(String url) {
        url(url, false);
    }

    public static void url(String url, boolean post) {
        url(url, (List<NameValuePair>) null, post);
    }

    /**
     * Having params implies POST; a null list logs as GET.
     */
    public static void url(String url, List<NameValuePair> params) {
        url(url, params, params != null);
    }

    /**
     * Each header goes on its own CRLF-separated line as "name: value" after the thread name and
     * URL.
     */
    public static void h(String url, Header[] headers) {
        if (sLog) {
            StringBuffer buffer = currentBuffer();
            appendVersion(buffer);
            appendThread(buffer);
            buffer.append(url);
            if (headers != null) {
                for (Header header : headers) {
                    buffer.append(LINE_SEPARATOR).append(header.getName()).append(KEY_SEPARATOR).append(header.getValue());
                }
            }

            android.util.Log.i(sAppName + "_HEADER", buffer.toString());
        }
    }

    @Deprecated
    public static void h(String url, Header[] headers, List<Cookie> cookies) {
        if (sLog) {
            StringBuffer buffer = currentBuffer();
            appendVersion(buffer);
            appendThread(buffer);
            buffer.append(url);
            if (headers != null) {
                for (Header header : headers) {
                    buffer.append(LINE_SEPARATOR).append(header.getName()).append(KEY_SEPARATOR).append(header.getValue());
                }
            }

            if (cookies != null) {
                // All cookies go on a single line, each written as name=value;.
                buffer.append(LINE_SEPARATOR).append("Cookie").append(KEY_SEPARATOR);
                for (Cookie cookie : cookies) {
                    buffer.append(cookie.getName()).append('=').append(cookie.getValue()).append(';');
                }
            }

            android.util.Log.i(sAppName + "_HEADER", buffer.toString());
        }
    }

    public static void content(String url, String resourceType, String content) {
        if (sLog) {
            StringBuffer buffer = currentBuffer();
            appendVersion(buffer);
            appendThread(buffer);
            if (resourceType != null) {
                // The resource type is optional and, when given, appears in brackets before the
                // URL.
                buffer.append('[').append(resourceType).append("] ");
            }
            buffer.append(url).append(LINE_SEPARATOR).append(content);

            android.util.Log.i(sAppName + "_CONTENT", buffer.toString());
        }
    }

    public static void content(String url, String content) {
        content(url, null, content);
    }

    /**
     * Unlike url, this adds the version but not the thread name.
     */
    public static void video(String video) {
        if (video != null && sLog) {
            android.util.Log.i(sAppName + "_URL", appendVersion(video));
        }
    }

    private static void url(String url, List<NameValuePair> params, boolean post) {
        if (url != null && sLog) {
            StringBuffer buffer = currentBuffer();
            appendVersion(buffer);
            appendThread(buffer);
            buffer.append(post ? "[POST] " : "[GET] ");
            buffer.append(url);

            if (params != null) {
                boolean flag = !url.contains("?");
                for (NameValuePair param : params) {
                    if (param != null) {
                        if (flag) {
                            buffer.append('?');
                            flag = false;
                        } else {
                            buffer.append('&');
                        }

                        buffer.append(param.getName()).append('=').append(param.getValue());
                    }
                }
            }
            android.util.Log.i(sAppName + "_URL", buffer.toString());
        }
    }

    private static String generateTag(String prototype) {
        // A null prototype yields the bare app name.
        return prototype != null ? (sAppName + '_' + prototype) : sAppName;
    }

    private static String appendVersion(String string) {
        return '[' + sVersion + ']' + string;
    }

    private static void appendVersion(StringBuffer buffer) {
        buffer.append('[').append(sVersion).append(']');
    }

    private static void appendThread(StringBuffer buffer) {
        final Thread thread = Thread.currentThread();
        buffer.append("[").append(thread.getName()).append("]");
    }

    private static StringBuffer currentBuffer() {
        StringBuffer buffer = null;
        SoftReference<StringBuffer> reference = THREAD_LOCAL.get();
        if (reference != null) {
            buffer = reference.get();
        }

        if (buffer == null) {
            buffer = new StringBuffer(64);
            THREAD_LOCAL.set(new SoftReference<StringBuffer>(buffer));
        }

        // The buffer is shared by every call on this thread, so it is emptied here, and a caller
        // must finish with it before the next call clears it.
        buffer.setLength(0);
        return buffer;
    }
}
