/*
 * Singleton account service that adds a second login path to AccountService: rogersLogin() posts
 * credentials and keeps the returned RogersLoginResult, and a code of "LoginSuccess" marks that
 * path as logged in. isAccountLogin(), hasLiveAccess(), hasGameAccess() and getQosUserId() combine
 * this stored result with the inherited login state, and the second path is given full access.
 * rogersLogout(), doSessionTimeOut() and destroyAccountService() clear the state, the last one by
 * dropping the whole instance.
 */
package com.garlavo.android.sportsnet.component;

import android.content.Context;
import android.text.TextUtils;

import com.garlavo.android.account.AccountParams;
import com.garlavo.android.account.common.bean.AccountConfig;
import com.garlavo.android.account.projects.base.AccountService;
import com.garlavo.android.account.projects.bean.LoginResult;
import com.garlavo.android.sportsnet.bean.account.RogersLoginResult;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.common.util.StringUtil;

import java.util.Arrays;

public class SportsNetAccountService extends AccountService {

    /**
     * Created lazily by getInstance(); after destroyAccountService() the next getInstance() builds
     * a fresh instance with no stored login.
     */
    private static SportsNetAccountService sAccountService;

    /**
     * Null while the rogersLogin path is not logged in; cleared by rogersLogout() and
     * doSessionTimeOut().
     */
    private RogersLoginResult mRogersLoginResult;

    private String mOnlineId;

    private static final String DEFAULT_ROGERS_QOS_USER_ID = "RogersAccount";

    public static SportsNetAccountService getInstance() {
        if (sAccountService == null) {
            sAccountService = new SportsNetAccountService();
        }
        return sAccountService;
    }

    public static void destroyAccountService(){
        sAccountService = null;
    }

    public RogersLoginResult rogersLogin(Context context, String onlineId, String password) throws ConnectionException,
            NotFoundException, ParserException {
        // Assigned before the request, so the id is kept even when the call throws.
        mOnlineId = onlineId;
        String url = getRogersLoginUrl();
        // the credentials go in the POST body, so they stay out of URLs that servers and proxies log
        mRogersLoginResult = CommonParser.parse(url, AccountParams.form("username", onlineId, "password", password),
                new RogersLoginResult());
        return mRogersLoginResult;
    }

    public String getOnlineId() {
        return mOnlineId;
    }

    /**
     * Logout counts as successful only when the response is non-blank and contains "logout";
     * cookies and the stored result are then cleared, otherwise the state is kept and false is
     * returned.
     */
    public boolean rogersLogout() throws ConnectionException, NotFoundException {
        boolean logout = true;
        String url = getLogoutUrl();
        String result = HttpDataService.getRemoteData(url);
        if (!StringUtil.isBlankSpace(result) && result.contains("logout")) {
            //no errors, do logout translate
            HttpDataService.clearCookies(true);
            mRogersLoginResult = null;
        } else {
            logout = false;
        }
        return logout;
    }

    @Override
    public void doSessionTimeOut(Context context) {
        // Runs the inherited timeout handling, then drops the stored result, so both login paths
        // report logged out afterwards.
        super.doSessionTimeOut(context);
        mRogersLoginResult = null;
    }

    /**
     * The inherited login's user name wins; otherwise any stored result, even one whose code is
     * not "LoginSuccess", gives the fixed constant; with neither, the result is null.
     */
    public String getQosUserId() {
        if (getLoginResult() != null) {
            return getLoginResult().getUserName();
        } else if (mRogersLoginResult != null) {
            return DEFAULT_ROGERS_QOS_USER_ID;
        } else {
            return null;
        }
    }

    public boolean isAccountLogin() {
        return isLogin() || isRogersLogin();
    }

    public boolean isRogersLogin() {
        // True only when the code is exactly "LoginSuccess"; a missing result, a null or empty
        // code, or any other code gives false.
        return mRogersLoginResult != null && !TextUtils.isEmpty(mRogersLoginResult.getCode())
                && "LoginSuccess".equals(mRogersLoginResult.getCode());
    }

    public RogersLoginResult getRogersLoginResult() {
        return mRogersLoginResult;
    }

    /**
     * The isRogersLogin() path always has live access. An inherited login needs a subscription
     * plus a "channelAccess" entry in the account data map that ParseUtil.parseBoolean turns into
     * true; every other case returns false.
     */
    public boolean hasLiveAccess() {
        boolean result = false;
        if (isRogersLogin()) {
            result = true;
        } else if (isLogin()) {
            LoginResult loginResult = getLoginResult();
            if (loginResult.isHasSubscription()) {
                String value = (String) loginResult.getAccountResponse().getDataMap().get("channelAccess");
                result = ParseUtil.parseBoolean(value);
            }
        }
        return result;
    }

    public RogersLoginResult rogersLoginByToken(Context context) {
        return null;
    }

    /**
     * Uses the same precedence as hasLiveAccess() but checks the "user_leagues" entry; the split
     * also trims spaces around commas, so "112, 12" does contain "12".
     */
    public boolean hasGameAccess(String leagueId) {
        boolean result = false;
        if (isRogersLogin()) {
            result = true;
        } else if (isLogin()) {
            LoginResult loginResult = getLoginResult();
            if (loginResult.isHasSubscription()) {
                String leagues = (String) loginResult.getAccountResponse().getDataMap().get("user_leagues");
                // Whole ids of the comma-separated value, e.g. leagueId "12" is not found in "112,305".
                result = !TextUtils.isEmpty(leagues) && Arrays.asList(leagues.split("\\s*,\\s*")).contains(leagueId);
            }
        }
        return result;
    }

    /**
     * Appends the fixed path to the account config's "locServer_Secure" parameter; for example, a
     * base S gives "S/secure/RogersLogin".
     */
    protected String getRogersLoginUrl() {
        AccountConfig accountConfig = getAccountConfig();
        String serviceUrl = (String) accountConfig.getParams().get("locServer_Secure");
        return serviceUrl + "/secure/RogersLogin";
    }
}
