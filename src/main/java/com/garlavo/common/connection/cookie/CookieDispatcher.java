package com.garlavo.common.connection.cookie;

import java.util.List;

/**
 * Receives the cookies each response sets, for example to copy them into a WebView.
 */
public interface CookieDispatcher {
   /**
    * @param url     the request URL
    * @param cookies the cookies in Set-Cookie form
    */
   void dispatchCookies(String url, List<String> cookies);
}
