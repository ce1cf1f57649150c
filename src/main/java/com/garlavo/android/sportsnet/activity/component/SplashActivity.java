/*
 * Runs app start-up as a chain of messages. Background steps fetch data and main-thread steps
 * apply it: the app config first, then the account library config, then the custom sports data,
 * after which notifyInitialized is called. The chain starts only when the storage-permission
 * request returns. Each main-thread step starts the next fetch through a continuation Runnable, so
 * a dialog or a missing result in between can hold back or end the chain. getCustomData also shows
 * error dialogs for a geo-blocked or unavailable feed and tries auto-login with the saved token.
 * openHomeActivity launches MainActivity.
 */
package com.garlavo.android.sportsnet.activity.component;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.garlavo.android.account.common.bean.AccountConfig;
import com.garlavo.android.account.common.exception.GarlavoAccountException;
import com.garlavo.android.account.projects.bean.LoginResult;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.bean.CustomData;
import com.garlavo.android.sportsnet.bean.sport.SportsDls;
import com.garlavo.android.sportsnet.component.CheckGamesService;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.android.sportsnet.util.DialogUtil;
import com.garlavo.android.sportsnet.util.ExceptionUtil;
import com.garlavo.android.sportsnet.util.SettingsUtil;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.parser.CommonConfigParser;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.DialogHelper;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.common.util.StringUtil;
import com.garlavo.framework.activity.SNBaseSplashActivity;
import com.garlavo.framework.application.config.ConfigManager;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Splash activity will perform the initialization of app and then launch the home activity.
 */
public class SplashActivity extends SNBaseSplashActivity
{
    /**
     * Message constants for initialization.
     */
    private static final int MSG_GET_CONFIG = 1;

    /**
     * Odd codes fetch data off the main thread; the next even code applies that result on the main
     * thread.
     */
    private static final int MSG_SET_CONFIG = 2;

    private static final int MSG_GET_LIB_CONFIG = 3;

    private static final int MSG_SET_LIB_CONFIG = 4;

    private static final int MSG_GET_CUSTOMDATA = 5;

    private static final int MSG_SET_CUSTOMDATA = 6;

    /**
     * Singleton set up in onCreate; the background steps use it for the library config and
     * auto-login.
     */
    private SportsNetAccountService mAccountService;

    @Override
    protected void onCreate()
    {
        // The device id is made a config parameter first; getConfig also sends it with the config
        // request.
        ConfigManager.putParam("deviceId", getAndroidId());
        setContentView(R.layout.main_splash);

        mAccountService = SportsNetAccountService.getInstance();
        mAccountService.initialize(this, DeviceUtil.isPhone(this));

        DeviceUtil.setRequestedOrientation(this);

        // The same request code is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // The chain starts whatever grantResults holds, so a denied permission does not stop
            // start-up.
            sendEmptyMessage(MSG_GET_CONFIG, false);
        }
    }

    @Override
    protected void openHomeActivity()
    {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void handleMessage(Message message, boolean isMainThread)
    {
        if (isMainThread)
        {
            // Once finishing, no dialog is shown and no further step is sent.
            if (isFinishing())
            {
                return;
            }
            // Update UI
            switch (message.what)
            {
                case MSG_SET_CONFIG:
                    // The next fetch is sent only if setConfig runs this continuation.
                    setConfig((CommonConfigParser.CommonConfig) message.obj, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendMessage(MSG_GET_LIB_CONFIG, null, false);
                        }
                    });
                    break;
                case MSG_SET_LIB_CONFIG:
                    setLibConfig((AccountConfig) message.obj, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendMessage(MSG_GET_CUSTOMDATA, null, false);
                        }
                    });
                    break;
                case MSG_SET_CUSTOMDATA:
                    setCustomData((CustomData) message.obj, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Calling notifyInitialized ends the chain.
                            notifyInitialized();
                        }
                    });
                    break;
            }
        }
        else
        {
            // Initialize the data
            switch (message.what)
            {
                case MSG_GET_CONFIG:
                    sendMessage(MSG_SET_CONFIG, getConfig(), true);
                    break;
                case MSG_GET_LIB_CONFIG:
                    sendMessage(MSG_SET_LIB_CONFIG, getLibConfig(), true);
                    break;
                case MSG_GET_CUSTOMDATA:
                    CustomData cd = getCustomData();
                    // A null result means an error dialog is already showing, so the chain stops
                    // here and the dialog's button finishes the activity.
                    if (cd != null) {
                        sendMessage(MSG_SET_CUSTOMDATA, cd, true);
                    }
                    break;
            }
        }
    }

    private CommonConfigParser.CommonConfig getConfig()
    {
        CommonConfigParser.CommonConfig commonConfig = null;
        try
        {
            // Get the configuration, then request the bypass feed if one is configured.
            commonConfig = CommonConfigParser.parse(ConfigManager.getValue("configFeedUrl"), getAndroidId());
            String bypassFeedUrl = ConfigManager.getValue("bypassFeedUrl");
            if (!StringUtil.isBlankSpace(bypassFeedUrl))
            {
                // The response of the bypass feed is not used, and its failure keeps the config.
                try
                {
                    HttpDataService.getRemoteData(bypassFeedUrl);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure gives null, and setConfig then shows the offline dialog.
            commonConfig = null;
        }
        return commonConfig;
    }

    private AccountConfig getLibConfig()
    {
        try
        {
            // A load failure is only logged; the service's current account config is returned
            // anyway.
            mAccountService.loadAccountServerConfig(ConfigManager.getValue("libConfigFeedUrl"));
        }
        catch (GarlavoAccountException e)
        {
            e.printStackTrace();
        }
        return mAccountService.getAccountConfig();
    }

    private CustomData getCustomData()
    {
        CustomData customData = new CustomData();
        SportsDls sports = new SportsDls();

        // str stays null if the fetch itself throws.
        String str = null;
        try
        {
            str = HttpDataService.getRemoteData(ConfigManager.getValue("dlFeedUrl"));
            sports = CommonParser.parseFromString(str, sports);
        }
        catch (Exception e)
        {
            if (e instanceof ParserException)
            {
                Throwable throwable = e.getCause();
                if (throwable instanceof JSONException)
                {
                    String geoBlockMessage = ConfigManager.getValue("geoBlockMsg");
                    String exceptionMsg = throwable.getMessage();
                    // The geo-block dialog needs both conditions: the JSON error message contains
                    // the conversion-failure marker, and the raw feed text contains the configured
                    // geo-block message.
                    if (exceptionMsg.contains(ExceptionUtil.ERROR_JSON_CONVENT_FAILED) && str.contains(geoBlockMessage))
                    {
                        DialogUtil.showError(SplashActivity.this, R.string.ALERT_DIALOG_BLOCKED_GEO,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        finish();
                                    }
                                });
                        // Returning null keeps handleMessage from sending MSG_SET_CUSTOMDATA.
                        return null;
                    }

                    // If the geo-block check does not match, a feed text containing the
                    // server-down marker gives the server-down dialog.
                    if (str.contains(ExceptionUtil.ERROR_SERVER_DOWN_FAILED))
                    {
                        DialogUtil.showError(SplashActivity.this, R.string.ALERT_DIALOG_SERVER_DOWN,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        finish();
                                    }
                                });
                        return null;
                    }
                }
            }
            else if (e instanceof ConnectionException)
            {
                // A connection failure always ends start-up with the server-down dialog.
                DialogUtil.showError(SplashActivity.this, R.string.ALERT_DIALOG_SERVER_DOWN,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        });
                return null;
            }

            // Reset the selected sport when the sports feed could not be used.
            SettingsUtil.setSelectedSport(this, null, null);
        }
        customData.setSports(sports.getSports(), DeviceUtil.isPhone(this));
        // Auto-login runs on the background thread, and only when custom data is returned.
        checkAutoLogin();
        return customData;
    }

    private void setConfig(CommonConfigParser.CommonConfig commonConfig, Runnable continueTask)
    {
        // With no config, only the exit dialog is shown and continueTask never runs.
        if (commonConfig == null)
        {
            DialogHelper.showErrorDialog(this, getString(R.string.COMMON_DIALOG_TITLE_ERROR),
                    getString(R.string.APP_OFF_LINE_ERROR), getString(R.string.COMMON_DIALOG_BUTTON_EXIT));
        }
        else
        {
            // Update the application configuration.
            notifyServerConfigLoaded(commonConfig.getParams());

            // Check if user need to update the version. Priority: low version dialog -> system
            // alert dialog -> initialization data.
            if (!ParseUtil.parseBoolean(ConfigManager.getValue("isValid")))
            {
                // Neither dialog for an invalid version gets continueTask, so start-up stops at
                // it.
                String invalidLink = ConfigManager.getValue("invalidLink");
                if (!StringUtil.isBlankSpace(invalidLink))
                {
                    DialogHelper.showLinkDialog(this, ConfigManager.getValue("invalidTitle"),
                            ConfigManager.getValue("invalidMessage"), getString(R.string.COMMON_DIALOG_BUTTON_GET_IT_NOW),
                            getString(R.string.COMMON_DIALOG_BUTTON_NO_THANKS), invalidLink, true);
                }
                else
                {
                    DialogHelper.showErrorDialog(this, ConfigManager.getValue("invalidTitle"),
                            ConfigManager.getValue("invalidMessage"), getString(R.string.ALERT_DIALOG_BUTTON_OK));
                }
            }
            else
            {
                String sysAlertMsg = ConfigManager.getValue("sysAlertMsg");
                if (!StringUtil.isBlankSpace(sysAlertMsg))
                {
                    // Here the continuation goes to the dialog instead of running at once.
                    DialogHelper.showMessageDialog(this, getString(R.string.COMMON_DIALOG_TITLE_ALERT), sysAlertMsg,
                            getString(R.string.COMMON_DIALOG_BUTTON_OK), continueTask);
                }
                else
                {
                    continueTask.run();
                }
            }
        }
    }

    private void setLibConfig(AccountConfig libConfig, Runnable continueTask)
    {
        // Only the two location-server entries are copied from the library params.
        HashMap<String, String> configData = libConfig.getParams();

        // If the app params already contain "locServer_Secure", the library value is stored as
        // "lib_locServer_Secure", so the app value is not overwritten.
        String keyName = getLibConfigKeyName("locServer_Secure");
        ConfigManager.putParam(keyName, configData.get("locServer_Secure"));

        keyName = getLibConfigKeyName("locServer");
        ConfigManager.putParam(keyName, configData.get("locServer"));

        continueTask.run();
    }

    private void setCustomData(CustomData customData, Runnable continueTask)
    {
        notifyCustomDataCreated(customData);
        continueTask.run();
    }

    /**
     * Logs in with the saved token and logs out again when the account has no subscription.
     */
    private void checkAutoLogin()
    {
        try
        {
            // A null result skips both the logout and the scheduling.
            LoginResult loginResult = mAccountService.loginByToken(this);
            if (loginResult != null)
            {
                if (!loginResult.isHasSubscription())
                {
                    // An account without a subscription is logged out, so the check below is false
                    // for it.
                    mAccountService.logout(this);
                }

                if (mAccountService.isAccountLogin() && loginResult.isHasSubscription())
                {
                    // Game checks are scheduled only for a logged-in, subscribed account.
                    CheckGamesService.getInstance().scheduleCheck(true);
                }
            }
        }
        catch (GarlavoAccountException e)
        {
            e.printStackTrace();
        }
    }

    private String getLibConfigKeyName(String keyName)
    {
        // A null params map also gets the "lib_" prefix.
        HashMap<String, String> hashMap = ConfigManager.getParams();
        // Prefix the key when the application config has no params or already holds it.
        if (hashMap == null || hashMap.containsKey(keyName))
        {
            return "lib_" + keyName;
        }
        return keyName;
    }
}
