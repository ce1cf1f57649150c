/*
 * Configures the application at startup. It picks the phone or tablet config file and sets the
 * default cache, request mode and disk cache for HTTP data. It starts the games-check service
 * after base initialization. Once the server config arrives, it sets up tracking a single time: an
 * interceptor tags each tracking event with the user's identity and subscription state, and a QoS
 * tracker is built from server config values, so those keys must be present by then.
 */
package com.garlavo.android.sportsnet.application;

import com.garlavo.android.account.projects.bean.LoginResult;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.component.CheckGamesService;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;
import com.garlavo.android.tracking.qos.NLQoSTracker;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.HttpDataTask;
import com.garlavo.framework.application.BaseApplication;
import com.garlavo.framework.application.config.ConfigManager;

public class SportsNetApplication extends BaseApplication {
    private static final String DEFAULT_CONFIG_PHONE = "config_phone.xml";

    private static final String DEFAULT_CONFIG_TABLET = "config_tablet.xml";

    @Override
    protected String getAppName() {
        return getString(R.string.APP_NAME);
    }

    @Override
    protected String getDefaultConfig() {
        // The returned file name selects which bundled configuration the base class loads, so
        // phones and tablets can get different tabs and settings.
        return DeviceUtil.isPhone(this) ? DEFAULT_CONFIG_PHONE : DEFAULT_CONFIG_TABLET;
    }

    @Override
    protected void onInitialized() {
        // The base class finishes its own setup first, so the service starts against an
        // initialized application.
        super.onInitialized();

        CheckGamesService service = CheckGamesService.getInstance();
        service.initialize(this);
    }

    @Override
    protected boolean isSupportThemedImage() {
        return true;
    }

    @Override
    protected void initHttpDataService() {
        HttpDataService.setDefaultCacheMode(HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED);
        HttpDataService.setDefaultRequestMode(HttpDataTask.RequestMode.AUTO);
        HttpDataService.setDiscCache(HttpDataService.newDiscCache(this));
    }

    @Override
    protected void onServerConfigLoaded() {
        super.onServerConfigLoaded();
        if (!NLTracking.getInstance().isInitialized()) { // initialize NLTracking only once
            NLTracking nlTracking = NLTracking.getInstance();
            // The flag is set before the interceptor and tracker are added, so a later config
            // reload skips this block instead of registering duplicates.
            nlTracking.setInitialized(true);
            // The "logging" config value switches tracking debug output; a missing or unparsable
            // value gives whatever ParseUtil.parseBoolean returns for it.
            boolean debug = ParseUtil.parseBoolean(ConfigManager.getValue("logging"));
            nlTracking.setDebugMode(debug);
            nlTracking.addInterceptor(new NLTracking.NLTrackingInterceptor() {
                @Override
                public NLTrackingBasicParams onIntercept(NLTrackingBasicParams params) {
                    // Login state is read on every interception, not captured at registration, so
                    // events reflect logins and logouts that happen later.
                    final LoginResult result = SportsNetAccountService.getInstance().getLoginResult();
                    final boolean isRogersLogin = SportsNetAccountService.getInstance().isRogersLogin();
                    if (result != null) {
                        params.put("userId", result.getUserName());
                        params.put("hasSubscription", String.valueOf(result != null ? result.isHasSubscription() : false));
                    } else if (isRogersLogin) {
                        params.put("userId", SportsNetAccountService.getInstance().getOnlineId());
                        params.put("hasSubscription", String.valueOf(true));
                    }
                    return params;
                }
            });
            // Site, product and server come straight from config; the update interval comes from
            // getPeriodValue, which may pass -1 when the period is unusable.
            nlTracking.addTracker(new NLQoSTracker.Builder(this).setSiteId(ConfigManager.getValue("qosSiteID"))
                    .setProductId(ConfigManager.getValue("qosProductID")).setServerUrl(ConfigManager.getValue("qosServer"))
                    .setUpdateInterval(getPeriodValue()).build());
        }
    }

    /**
     * Reads "qosPeriodTime" and returns it in milliseconds; for example "30" becomes 30000 and
     * "5000" stays 5000.
     */
    private static long getPeriodValue() {
        String periodStr = ConfigManager.getValue("qosPeriodTime");
        try {
            int periodValue = Integer.valueOf(periodStr);
            // values below 1000 are taken as seconds
            if (periodValue < 1000) {
                periodValue = periodValue * 1000;
            }
            return periodValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1L;
    }
}
