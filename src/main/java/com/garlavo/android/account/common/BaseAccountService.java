package com.garlavo.android.account.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garlavo.android.account.AccountParams;
import com.garlavo.android.account.common.bean.AccountConfig;
import com.garlavo.android.account.common.bean.AccountResponse;
import com.garlavo.android.account.common.bean.PublishPoint;
import com.garlavo.android.account.common.exception.GarlavoAccountException;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.HttpDataTask;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonConfigParser;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.util.DeviceUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * The account service's base: the account server config, the one request path to the account
 * server, the stored access token and the device id.
 */
public class BaseAccountService {
    private static final String PREFERENCES = "com.garlavo.android.account";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CONFIG = "com.garlavo.android.account.config";

    protected boolean mInitialized;
    private String mDeviceId;

    public void initialize(Context context, boolean isPhone) {
        mDeviceId = DeviceUtil.getDeviceId(context);
        mInitialized = true;
    }

    public void backup(Bundle save) {
        save.putSerializable(KEY_CONFIG, AccountParams.getAccountConfig());
    }

    public void restoreIfNeeded(Context context, Bundle data) {
        AccountParams.setAccountConfig((AccountConfig) data.getSerializable(KEY_CONFIG));
        initialize(context, true);
    }

    /**
     * The local part of a session that the server ended: its cookies. The token stays, so the next
     * start can sign in with it again.
     */
    public void doSessionTimeOut(Context context) {
        HttpDataService.clearCookies(true);
    }

    public void loadAccountServerConfig(String url) throws GarlavoAccountException {
        try {
            AccountParams.setAccountConfig(new AccountConfig(CommonConfigParser.parse(url, null).getParams()));
        }
        catch (Exception e) {
            throw new GarlavoAccountException(e);
        }
    }

    public AccountConfig getAccountConfig() {
        return AccountParams.getAccountConfig();
    }

    /**
     * Asks the account server, network only: a form POST when post is given, else AUTO.
     *
     * @return the parsed answer, or null when the server answered nothing
     */
    protected AccountResponse getServerResponse(String url, ArrayList<NameValuePair> post) throws GarlavoAccountException {
        try {
            HttpDataTask task = HttpDataTask.obtain(url, post != null);
            task.parameters = post;
            task.cacheMode = HttpDataTask.CacheMode.READ_NETWORK_ONLY;
            return CommonParser.parse(task, new AccountResponse());
        }
        catch (NotFoundException e) {
            return null;
        }
        catch (Exception e) {
            throw new GarlavoAccountException(e);
        }
    }

    /**
     * @return the stream URL of the publish point, or null when the server gave none
     */
    public String fetchStreamsUrl(String serverUrl, PublishPoint publishPoint) throws GarlavoAccountException {
        AccountResponse response = getServerResponse(serverUrl, AccountParams.getPublishPointPost(publishPoint));
        return response != null ? response.getDataMap().get("path") : null;
    }

    public void setAccToken(Context context, String token) {
        getPreferences(context).edit().putString(KEY_TOKEN, token).commit();
    }

    public String getAccToken(Context context) {
        return getPreferences(context).getString(KEY_TOKEN, null);
    }

    public void deleteToken(Context context) {
        getPreferences(context).edit().remove(KEY_TOKEN).commit();
    }

    /**
     * The id read at initialize; context may be null.
     */
    public String getDeviceId(Context context) {
        if (mDeviceId == null && context != null)
            mDeviceId = DeviceUtil.getDeviceId(context);
        return mDeviceId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
