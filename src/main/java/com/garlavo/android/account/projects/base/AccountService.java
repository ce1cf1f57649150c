/*
 * Drives the account lifecycle against the server and keeps the current login state in one shared
 * instance. Each public operation builds a URL and a parameter list through overridable getters,
 * sends them with getServerResponse from the base class, and wraps a non-null AccountResponse in a
 * typed result; a null response becomes a null result. Login, token re-login and logout also
 * update mLoginResult, the saved access token and cookies, so isLogin reflects the last such call.
 * backup and restoreIfNeeded carry mLoginResult across a Bundle.
 */
package com.garlavo.android.account.projects.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garlavo.android.account.AccountParams;
import com.garlavo.android.account.common.BaseAccountService;
import com.garlavo.android.account.common.bean.AccountResponse;
import com.garlavo.android.account.common.bean.BillingInfo;
import com.garlavo.android.account.common.bean.PublishPoint;
import com.garlavo.android.account.common.bean.UserInfo;
import com.garlavo.android.account.common.exception.GarlavoAccountException;
import com.garlavo.android.account.projects.bean.CheckUsernameResult;
import com.garlavo.android.account.projects.bean.ForgotPasswordResult;
import com.garlavo.android.account.projects.bean.LoginResult;
import com.garlavo.android.account.projects.bean.LogoutResult;
import com.garlavo.android.account.projects.bean.OrderResult;
import com.garlavo.android.account.projects.bean.RegisterResult;
import com.garlavo.android.account.projects.bean.SessionpollResult;
import com.garlavo.android.account.projects.bean.SubscriptionResult;
import com.garlavo.android.account.projects.bean.UnlinkResult;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.HttpDataTask;
import com.garlavo.common.parser.CommonParser;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * 账号模块核心服务。
 */
public class AccountService extends BaseAccountService{

    /**
     * Lazily created shared instance; destroyAccountService drops it so the next getInstance
     * builds a fresh one with no login state.
     */
    private static AccountService sAccountService;


    public static AccountService getInstance(){
        if(sAccountService == null)
            sAccountService = new AccountService();
        return sAccountService;
    }

    public static void destroyAccountService(){
        sAccountService = null;
    }


    /**
     * Result of the last login or token login; null before any login, after a successful logout
     * and after a session timeout.
     */
    private LoginResult mLoginResult;


    /**
     * Only a non-null result is written, so after a restore the login state is null again when
     * none existed.
     */
    @Override
    public void backup(Bundle save) {
        super.backup(save);
        if(mLoginResult != null)
            save.putParcelable("com.garlavo.android.account.loginresult", mLoginResult);
    }

    /**
     * Restores only when the base class is not yet initialized and a Bundle is given, so an
     * already-running instance keeps its live state.
     */
    @Override
    public void restoreIfNeeded(Context context, Bundle data){
        if(!mInitialized && data != null){
            super.restoreIfNeeded(context, data);
            mLoginResult = (LoginResult)data.getParcelable("com.garlavo.android.account.loginresult");
        }
    }


    /**
     * Logged in only when the last login response carried the code "loginsuccess"; any other code,
     * or no result, counts as logged out.
     */
    public boolean isLogin() {
        return mLoginResult != null && "loginsuccess".equals(mLoginResult.getCode());
    }

    public LoginResult getLoginResult() {
        return mLoginResult;
    }

    @Override
    public void doSessionTimeOut(Context context) {
        super.doSessionTimeOut(context);
        mLoginResult = null;
    }


    public String fetchStreamsUrl(PublishPoint publishPoint) throws GarlavoAccountException {
        return super.fetchStreamsUrl(getPublishPointUrl(), publishPoint);
    }


    /**
     * 调用服务器sessionpoll接口，判断返回的账户状态，如果会话过期则做相应的处理。
     * @param context  上下文
     * @return true/false —— 当前帐号是否已经过期
     * @throws GarlavoAccountException
     */
    public boolean isSessionPollTimeOut(Context context) throws GarlavoAccountException {
        SessionpollResult sr = checkSessionpoll();
        return isSessionPollTimeOut(context, sr);
    }


    /**
     * 对服务器sessionpoll接口返回的账户状态进行判断，如果未登录则执行会话过期处理。
     * @param context  上下文
     * @param sr  sessionpoll接口返回的帐号状态
     * @return true/false —— 当前帐号是否已经过期
     */
    private boolean isSessionPollTimeOut(Context context, SessionpollResult sr){
        boolean timeout = false;
        // A null poll result does not count as a timeout; only a response that reports the user as
        // not logged in clears the session.
        if(sr != null && !sr.isLoggedIn()){
            doSessionTimeOut(context);
            timeout = true;
        }

        return timeout;
    }


    /**
     * 调用服务器sessionpoll接口，检查当前session。
     * @return SessionpollResult对象
     * @throws GarlavoAccountException
     */
    public SessionpollResult checkSessionpoll() throws GarlavoAccountException {
        // Sends no parameters; a null server response is passed on as null instead of a result
        // object.
        AccountResponse ar = getServerResponse(getSessionPollUrl(), null);
        return ar != null ? new SessionpollResult(ar) : null;
    }


    /**
     * 调用服务器forgotpassword接口，忘记密码服务。
     * @param username  忘记密码的帐号
     * @return  ForgotPasswordResult对象
     * @throws GarlavoAccountException
     */
    public ForgotPasswordResult forgotPassword(String username) throws GarlavoAccountException {
        AccountResponse ar = getServerResponse(getForgotPasswordUrl(username), null);
        return ar != null ? new ForgotPasswordResult(ar) : null;
    }


    /**
     * 调用服务器login接口，帐号登陆服务。
     *
     * @param context   上下文
     * @param username  帐号
     * @param password  密码
     * @return          LoginResult对象
     * @throws GarlavoAccountException
     */
    public LoginResult login(Context context, String username, String password) throws GarlavoAccountException {
        return login(context, getLoginUrl(), getLoginPost(username, password, getDeviceId(context)));
    }


    /**
     * 调用服务器login接口，帐号登陆服务。
     * 登陆成功后，返回的Token值会保存到本地，供loginByToken自动重登陆使用。
     *
     * @param context   上下文
     * @param serverUrl 服务器login方法URL
     * @param post      带参数列表
     * @return          LoginResult对象
     * @throws GarlavoAccountException
     */
    public LoginResult login(Context context, String serverUrl, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        // Cookies are cleared before the request, so the new session does not carry cookies from
        // an earlier one.
        HttpDataService.clearCookies(true);

        AccountResponse ar = getServerResponse(serverUrl, post);
        if(ar != null) {
            mLoginResult = new LoginResult(ar);

            //保存AccessToken值，以便程序再次启动的时候自动登陆
            String code = mLoginResult.getCode();
            String token = mLoginResult.getToken();
            // The token is stored only on a successful login with a non-empty token; a failed
            // login keeps any token saved earlier.
            if ("loginsuccess".equals(code) && !TextUtils.isEmpty(token)) {
                setAccToken(context, token);
            }
            return mLoginResult;
        }

        return null;
    }


    /**
     * 调用服务器login接口，基于前端本地保存的AccessToken值实现自动重登陆。
     * @param context   上下文
     * @return          LoginResult对象，本地没有Token时返回null
     * @throws GarlavoAccountException
     */
    public LoginResult loginByToken(Context context) throws GarlavoAccountException {
        String token = getAccToken(context);
        // Without a saved token, no request is sent and null is returned.
        return TextUtils.isEmpty(token) ? null : loginByToken(context, getLoginUrl(), getLoginByTokenPost(token));
    }


    /**
     * 调用服务器login接口，使用AccessToken重登陆；失败时删除本地保存的Token。
     * @param context   上下文
     * @param serverUrl 服务器login方法URL
     * @param post      带参数列表
     * @return          LoginResult对象
     * @throws GarlavoAccountException
     */
    public LoginResult loginByToken(Context context, String serverUrl, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        AccountResponse ar = getServerResponse(serverUrl, post);
        if(ar != null){
            mLoginResult = new LoginResult(ar);

            //如果重登陆失败，则删除本模块保存的AccessToken值，不再尝试启动应用程序后自动重登陆。
            String code = mLoginResult.getCode();
            // Any code other than "loginsuccess" deletes the token; a null response leaves the
            // token in place for a later attempt.
            if(!"loginsuccess".equals(code))
                deleteToken(context);

            return mLoginResult;
        }
        return null;
    }


    /**
     * 已废弃：反设备注册并注销登陆。
     *
     * @param context   上下文
     * @return          UnlinkResult对象，注销失败时返回null
     * @throws GarlavoAccountException
     */
    @Deprecated
    public UnlinkResult deviceUnlink(Context context) throws GarlavoAccountException {
        return logoutOlder(context);
    }

    /**
     * Uses the saved access token and the device id, so it should run before the token is deleted.
     */
    public UnlinkResult unlinkDevice(Context context) throws GarlavoAccountException {
        return unlinkDevice(getDeviceUnlinkUrl(), getDeviceUnlinkPost(getAccToken(context), getDeviceId(context)));
    }


    /**
     * 调用服务器unlinkDevice接口，反设备注册。
     *
     * @param serverUrl 服务器unlinkDevice方法URL
     * @param post      带参数列表
     * @return          UnlinkResult对象
     * @throws GarlavoAccountException
     */
    public UnlinkResult unlinkDevice(String serverUrl, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        AccountResponse ar = getServerResponse(serverUrl, post);
        return ar != null ? new UnlinkResult(ar) : null;
    }


    /**
     * 旧的注销流程：先反设备注册，再调用logout接口。
     * @param context   上下文
     * @return          unlinkDevice的结果，注销失败时返回null
     * @throws GarlavoAccountException
     */
    @Deprecated
    private UnlinkResult logoutOlder(Context context) throws GarlavoAccountException {
        // The unlink result is taken first but returned only if logout succeeds; otherwise the
        // method returns null even when unlink worked.
        UnlinkResult unlinkResult = unlinkDevice(context);

        String serverUrl = getLogoutUrl();
        AccountResponse ar = getServerResponse(serverUrl, getLogoutPost(getAccToken(context), getDeviceId(context)));
        if(ar != null) {
            LogoutResult logoutResult = new LogoutResult(ar);
            // State is cleared only when the server answers with the code "logout".
            if (TextUtils.equals(logoutResult.getCode(), "logout")) {
                deleteToken(context);
                HttpDataService.clearCookies();
                mLoginResult = null;
                return unlinkResult;
            }
        }

        return null;
    }


    /**
     * 调用服务器logout接口，注销登陆。
     * @param context    上下文
     * @return           LogoutResult对象
     * @throws GarlavoAccountException
     */
    public LogoutResult logout(Context context) throws GarlavoAccountException {
        return logout(context, getLogoutUrl(), getLogoutPost(getAccToken(context), getDeviceId(context)));
    }


    /**
     * 调用服务器logout接口，注销登陆。注销前先反设备注册。
     * @param context   上下文
     * @param serverUrl 服务器logout方法URL
     * @param post      带参数列表
     * @return          LogoutResult对象
     * @throws GarlavoAccountException
     */
    public LogoutResult logout(Context context, String serverUrl, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        // Unlinking runs first because it reads the saved token, which a successful logout
        // deletes; its result is not checked.
        unlinkDevice(context);

        AccountResponse ar = getServerResponse(serverUrl, post);
        if(ar != null) {
            LogoutResult logoutResult = new LogoutResult(ar);
            // Token, cookies and login state are cleared only on the code "logout"; any other code
            // leaves them as they were.
            if (TextUtils.equals(logoutResult.getCode(), "logout")) {
                deleteToken(context);
                HttpDataService.clearCookies(true);
                mLoginResult = null;
            }
            // The result is returned whatever its code, so the caller must check it to learn
            // whether logout happened.
            return logoutResult;
        }

        return null;
    }


    /**
     * 调用服务器checkUserName接口，检查账号名是否被占用。
     * @param username  待检查的帐号
     * @return          CheckUsernameResult对象
     * @throws GarlavoAccountException
     */
    public CheckUsernameResult checkUsername(String username) throws GarlavoAccountException {
        return checkUsername(getCheckUsernameUrl(), getCheckUsernamePost(username));
    }


    /**
     * 调用服务器checkUserName接口，检查账号名是否被占用。
     * @param serverUrl 服务器checkUserName方法URL
     * @param post      带参数列表
     * @return          CheckUsernameResult对象
     * @throws GarlavoAccountException
     */
    public CheckUsernameResult checkUsername(String serverUrl, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        AccountResponse ar = getServerResponse(serverUrl, post);
        return ar != null ? new CheckUsernameResult(ar) : null;
    }


    /**
     * 调用服务器register接口，帐号注册服务。
     * @param userInfo  账户信息
     * @return          RegisterResult对象
     * @throws GarlavoAccountException
     */
    public RegisterResult register(UserInfo userInfo) throws GarlavoAccountException {
        // The device id is looked up with a null context here, unlike the login and logout paths,
        // which pass their context.
        return register(getChargeRegisterUrl(), getRegisterPost(getDeviceId(null), userInfo));
    }


    /**
     * 调用服务器register接口，帐号注册服务。
     * @param serverUrl 服务器register方法URL
     * @param post      带参数列表
     * @return          RegisterResult对象
     * @throws GarlavoAccountException
     */
    public RegisterResult register(String serverUrl, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        // As in login, cookies are cleared before registering so the request starts without
        // earlier session cookies.
        HttpDataService.clearCookies(true);

        AccountResponse ar = getServerResponse(serverUrl, post);
        return ar != null ? new RegisterResult(ar) : null;
    }


    /**
     * 调用服务器order接口，购买服务。
     * @param programId 节目ID
     * @param userInfo  账户信息
     * @return          OrderResult对象
     * @throws GarlavoAccountException
     */
    public OrderResult order(String programId, UserInfo userInfo) throws GarlavoAccountException {
        return order(getOrderUrl(), getOrderPost(programId, userInfo));
    }


    /**
     * 调用服务器order接口，购买服务。
     * @param serverUrl 服务器order方法URL
     * @param post      带参数列表
     * @return          OrderResult对象
     * @throws GarlavoAccountException
     */
    public OrderResult order(String serverUrl, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        AccountResponse ar = getServerResponse(serverUrl, post);
        return ar != null ? new OrderResult(ar) : null;
    }


    /**
     * 调用服务器register接口，付费帐号订阅服务。
     * @param productId 订阅对应的产品ID
     * @param userInfo  账户信息
     * @return          SubscriptionResult对象
     * @throws GarlavoAccountException
     */
    public SubscriptionResult subscription(String productId, UserInfo userInfo) throws GarlavoAccountException {
        // Subscription posts to the same charge-register URL as register; only the parameter list
        // differs.
        return subscription(getChargeRegisterUrl(), getSubscriptionPost(productId, userInfo));
    }


    /**
     * 调用服务器register接口，付费帐号订阅服务。
     * @param serverUrl 服务器register方法URL
     * @param post      带参数列表
     * @return          SubscriptionResult对象
     * @throws GarlavoAccountException
     */
    public SubscriptionResult subscription(String serverUrl, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        AccountResponse ar = getServerResponse(serverUrl, post);
        return ar != null ? new SubscriptionResult(ar) : null;
    }


    /**
     * 调用服务器checkBilling接口，获取用户的账单信息。
     * @return BillingInfo实例
     * @throws GarlavoAccountException
     */
    public BillingInfo getBillingInfo() throws GarlavoAccountException {
        return getBillingInfo(getCheckBillingUrl());
    }


    /**
     * 调用服务器checkBilling接口，获取并解析用户的账单信息。
     * @param serverUrl 服务器checkBilling方法URL。
     * @return BillingInfo实例
     * @throws GarlavoAccountException
     */
    public BillingInfo getBillingInfo(String serverUrl) throws GarlavoAccountException {
        // Any failure, including a parse error, is rethrown wrapped in GarlavoAccountException.
        try{
            BillingInfo billingInfo = new BillingInfo();
            HttpDataTask task = HttpDataTask.obtain(serverUrl);
            // Network-only cache mode means each call fetches fresh billing data instead of a
            // cached copy.
            task.cacheMode = HttpDataTask.CacheMode.READ_NETWORK_ONLY;
            task.requestMode = HttpDataTask.RequestMode.AUTO;

            // The parser fills the freshly created BillingInfo from the response text; a network
            // or parse failure lands in the catch below.
            billingInfo = CommonParser.parseFromString(HttpDataService.getRemoteData(task), billingInfo);
            return billingInfo;
        }catch(Exception e){
            throw new GarlavoAccountException(e);
        }
    }




    /* =========================================================================
     * 功能：获取服务器相关接口的URL方法。
     * 注意：所有URL方法都是protected，不可以被外部类直接调用。
     * =========================================================================
     */

    protected String getCheckBillingUrl(){
        return AccountParams.getCheckBillingUrl();
    }

    protected String getChargeRegisterUrl(){
        return AccountParams.getChargeRegisterUrl();
    }

    protected String getCheckUsernameUrl(){
        return AccountParams.getCheckUsernameUrl();
    }

    protected String getSessionPollUrl(){
        return AccountParams.getSessionPollUrl();
    }

    protected String getLoginUrl(){
        return AccountParams.getLoginUrl();
    }

    protected String getPublishPointUrl(){
        return AccountParams.getPublishPointUrl();
    }

    protected String getLogoutUrl(){
        return AccountParams.getLogoutUrl();
    }

    protected String getDeviceUnlinkUrl(){
        return AccountParams.getDeviceUnlinkUrl();
    }

    /**
     * Returns the same URL as getChargeRegisterUrl; register itself calls getChargeRegisterUrl
     * rather than this method.
     */
    protected String getRegisterUrl(){
        return AccountParams.getChargeRegisterUrl();
    }

    protected String getOrderUrl(){
        return AccountParams.getOrderUrl();
    }

    protected String getForgotPasswordUrl(String userEmail){
        return AccountParams.getForgotPasswordUrl(userEmail);
    }

    /**
     * Like the URL getters, this forwards to AccountParams, so a subclass can override it to
     * change the subscription parameters.
     */
    protected ArrayList<NameValuePair> getSubscriptionPost(String package_summary_id, UserInfo userInfo){
        return AccountParams.getSubscriptionPost(package_summary_id, userInfo);
    }




    /* =========================================================================
     * 功能：获取服务器相关接口的参数列表方法。
     * 注意：所有参数列表方法都是public，可以被外部类直接调用。
     * =========================================================================
     */

    public ArrayList<NameValuePair> getLoginPost(String username, String password, String deviceId) {
        // These builders forward to AccountParams; overriding them in a subclass changes the
        // parameters sent by the one-argument convenience methods above.
        return AccountParams.getLoginPost(username, password, deviceId);
    }

    public ArrayList<NameValuePair> getLoginByTokenPost(String token) {
        return AccountParams.getLoginByTokenPost(token);
    }

    public ArrayList<NameValuePair> getLogoutPost(String token, String deviceId) {
        return AccountParams.getLogoutPost(token, deviceId);
    }

    public ArrayList<NameValuePair> getDeviceUnlinkPost(String token, String deviceId) {
        return AccountParams.getDeviceUnlinkPost(token, deviceId);
    }

    public ArrayList<NameValuePair> getCheckUsernamePost(String username) {
        return AccountParams.getCheckUsernamePost(username);
    }

    public ArrayList<NameValuePair> getRegisterPost(String did, UserInfo account) {
        return AccountParams.getRegisterPost(did, account);
    }

    public ArrayList<NameValuePair> getOrderPost(String packageId, UserInfo account) {
        return AccountParams.getOrderPost(packageId, account);
    }
}
