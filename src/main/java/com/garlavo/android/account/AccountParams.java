/*
 * Builds the account server's request URLs and the name/value forms posted to them. Every URL goes
 * through url(), which reads a server base from the shared static AccountConfig, so
 * setAccountConfig must run before any URL getter is used. Each getter then picks the secure or
 * plain base and appends a fixed path. Each Post method passes alternating names and values to
 * form(), which pairs them into a list ready for a form POST.
 */
package com.garlavo.android.account;

import android.net.Uri;

import com.garlavo.android.account.common.bean.AccountConfig;
import com.garlavo.android.account.common.bean.PublishPoint;
import com.garlavo.android.account.common.bean.UserInfo;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The account server's URLs, built on the loaded account config's locServer (plain) and
 * locServer_Secure (the calls that carry credentials or payment), and the forms they are posted.
 */
public class AccountParams {
    /**
     * Shared by every caller in the process. It stays null until setAccountConfig is called, and
     * every URL getter reads it.
     */
    private static AccountConfig sAccountConfig;

    public static void setAccountConfig(AccountConfig accountConfig) {
        sAccountConfig = accountConfig;
    }

    public static AccountConfig getAccountConfig() {
        return sAccountConfig;
    }

    private static String secure(String path) {
        return url("locServer_Secure", path);
    }

    private static String plain(String path) {
        return url("locServer", path);
    }

    /**
     * Both bases get the same /secure/ segment; the key only picks the base. For example, a
     * locServer base B makes plain("publishpoint") into B/secure/publishpoint.
     */
    private static String url(String server, String path) {
        return sAccountConfig.getParams().get(server) + "/secure/" + path;
    }

    public static String getCheckBillingUrl() {
        return secure("billing");
    }

    public static String getChargeRegisterUrl() {
        return secure("register");
    }

    public static String getCheckUsernameUrl() {
        return secure("checkusername");
    }

    public static String getSessionPollUrl() {
        return plain("sessionpoll");
    }

    public static String getLoginUrl() {
        return secure("login");
    }

    public static String getPublishPointUrl() {
        return plain("publishpoint");
    }

    public static String getLogoutUrl() {
        return secure("logout");
    }

    public static String getDeviceUnlinkUrl() {
        return secure("deviceunlink");
    }

    public static String getOrderUrl() {
        return secure("order");
    }

    /**
     * Uri.encode percent-encodes the address, so characters such as + or @ keep their meaning in
     * the query.
     */
    public static String getForgotPasswordUrl(String userEmail) {
        return secure("forgotpassword") + "?email=" + Uri.encode(userEmail);
    }

    /**
     * Reads namesAndValues in pairs, where index i is a name and i + 1 is its value, in the order
     * given. For example, form("a", "1", "b", "2") gives [a=1, b=2]. The count must be even,
     * because with an odd count the last name reads one past the end of the array.
     */
    public static ArrayList<NameValuePair> form(String... namesAndValues) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        return list;
    }

    public static ArrayList<NameValuePair> getSubscriptionPost(String packageSummaryId, UserInfo userInfo) {
        return form("packageSummaryId", packageSummaryId);
    }

    public static ArrayList<NameValuePair> getLoginPost(String username, String password, String deviceId) {
        return form("username", username, "password", password, "deviceid", deviceId);
    }

    public static ArrayList<NameValuePair> getLoginByTokenPost(String token) {
        return form("token", token);
    }

    public static ArrayList<NameValuePair> getLogoutPost(String token, String deviceId) {
        return form("token", token, "deviceid", deviceId);
    }

    public static ArrayList<NameValuePair> getDeviceUnlinkPost(String token, String deviceId) {
        return form("token", token, "deviceid", deviceId);
    }

    public static ArrayList<NameValuePair> getCheckUsernamePost(String username) {
        return form("username", username);
    }

    /**
     * Only the username, password and given name of userInfo are sent, and they follow the device
     * id.
     */
    public static ArrayList<NameValuePair> getRegisterPost(String did, UserInfo userInfo) {
        return form("deviceid", did, "username", userInfo.username, "password", userInfo.password,
                "givenName", userInfo.givenName);
    }

    public static ArrayList<NameValuePair> getOrderPost(String packageId, UserInfo userInfo) {
        return form("packageId", packageId);
    }

    public static ArrayList<NameValuePair> getPublishPointPost(PublishPoint publishPoint) {
        return form("id", publishPoint.getId(), "type", publishPoint.getType(), "gt", publishPoint.getGt());
    }
}
