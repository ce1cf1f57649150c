/*
 * Drives the application's start-up sequence and rebuilds it after the process has been killed. A
 * launch goes through notifyApplicationLaunched, notifyServerConfigLoaded, notifyCustomDataCreated
 * and notifyInitialized, each setting a flag and calling an overridable hook; the hooks configure
 * logging, dates and the image fetchers from ConfigManager values. When an activity is recreated
 * before that sequence ran in this process, restoreIfNeeded loads config and custom data from the
 * saved Bundle and replays the same hooks in the same order. backup writes those values into the
 * Bundle on save, and reset clears the flags and cookies at each new launch.
 */
package com.garlavo.framework.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import com.garlavo.common.application.Log;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.cookie.CookieDispatcher;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageFetcherConfiguration;
import com.garlavo.common.util.DateUtil;
import com.garlavo.common.util.DeviceUtil;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.common.widget.ToastManager;
import com.garlavo.framework.K;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.application.config.ContainerConfigParser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseApplication extends Application {

    private static final String DEFAULT_CONFIG = "config.xml";

    protected static final int IMAGE_TYPE_THEMED = 1;

    protected static final int IMAGE_TYPE_TEMPORARY = 2;

    protected static final int IMAGE_TYPE_PERSISTENT = 3;

    /**
     * Delay before the alarm relaunches the launcher activity after the process exits in
     * restoreIfNeeded.
     */
    private static final long RESTART_MILLISECOND = 1000;

    /**
     * These three flags record which start-up steps ran; reset clears them, and restoreIfNeeded
     * sets all of them at once.
     */
    private boolean mInitialized;
    private boolean mCustomDataCreated;
    private boolean mServerConfigLoaded;

    private Class<?> mLauncherClass;
    /**
     * Static so BaseCustomData.getCurrentInstance can reach it without an application reference;
     * null until notifyCustomDataCreated runs, or when that is given null.
     */
    private static BaseCustomData sCustomData;

    /**
     * Holds the parser between notifyApplicationLaunched, which loads the default config with it,
     * and notifyServerConfigLoaded, which loads the debug config with it and then drops it.
     */
    private ContainerConfigParser mTempConfigParser;

    /**
     * One builder reused for each image configuration, created lazily by resetBuilder and released
     * at the end of onServerConfigLoaded.
     */
    private ImageFetcherConfiguration.Builder mBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        ToastManager.initToastManager(this);
        Extras.initialize(this.getPackageName());
        // Logging starts enabled here; onServerConfigLoaded re-initializes it from the config's
        // logging value.
        Log.initialize(getAppName(), DeviceUtil.getAppVersionName(this), true);

        HttpDataService.initialize(this);
        HttpDataService.setCookieDispatcher(getCookieDispatcher());
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", DeviceUtil.getNLUserAgent(this, getAppName()));
        HttpDataService.setHttpHeaders(headers);
        initHttpDataService();
        reset();
    }

    @Override
    public void onTerminate() {
        reset();
        super.onTerminate();
    }

    protected abstract String getAppName();

    static BaseCustomData getCustomData() {
        return sCustomData;
    }

    public final void notifyApplicationLaunched() {
        // Each launch starts over: flags are cleared before the default config loads, so notify
        // steps from an earlier launch no longer count.
        reset();

        mTempConfigParser = new ContainerConfigParser(this);
        ConfigManager.load(mTempConfigParser, getDefaultConfig(), true);

        onApplicationLaunched();
    }

    /**
     * Please be sure have called notifyApplicationLaunched method before call
     * notifyServerConfigLoaded method.
     **/
    public final void notifyServerConfigLoaded(HashMap<String, String> params) {
        // Runs at most once per launch; the flag is set first, so a later call, including the one
        // from notifyInitialized, does nothing.
        if (!mServerConfigLoaded) {
            mServerConfigLoaded = true;

            if (params != null) {
                ConfigManager.putParams(params);
            }
            ConfigManager.load(mTempConfigParser, getDebugConfig(), false);
            mTempConfigParser = null;

            onServerConfigLoaded();
        }
    }

    public final void notifyCustomDataCreated(BaseCustomData data) {
        mCustomDataCreated = true;

        sCustomData = data;
        onCustomDataCreated(data);
    }

    public final void notifyInitialized() {
        mInitialized = true;

        if (!mServerConfigLoaded) {
            notifyServerConfigLoaded(null);
        }
        // Steps the launcher skipped are run here with null, so their hooks still run, in order,
        // before onInitialized.
        if (!mCustomDataCreated) {
            notifyCustomDataCreated(null);
        }

        onInitialized();
    }

    public final void restoreIfNeeded(Bundle instance) {
        // Acts only when this process has not been through notifyInitialized or an earlier
        // restore; otherwise the live state is kept.
        if (!mInitialized) {
            // With no saved state there is nothing to rebuild from, so the launcher activity is
            // scheduled by alarm RESTART_MILLISECOND later and the process exits, letting the
            // normal start-up run from the beginning.
            if (instance == null) {
                if (mLauncherClass == null) {
                    mLauncherClass = getLauncherClass();
                }

                // If no launcher activity of this package can be found the restart cannot be
                // scheduled, so the method fails here.
                if (mLauncherClass == null) {
                    throw new NullPointerException("Saved instance state is null.");
                }

                // Create an intent restart the app only when instance is null.
                final Intent intent = new Intent();
                intent.setClass(this, mLauncherClass);

                final AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_MILLISECOND, PendingIntent.getActivity(this, 0, intent, 0));
                System.exit(0);
            }

            // Flags are set before the hooks run so the restored state counts as a completed
            // launch.
            mCustomDataCreated = true;
            mServerConfigLoaded = true;
            mInitialized = true;

            Parcelable params = instance.getParcelable(Extras.key(K.BACKUP.SERVER_CONFIG));
            ConfigManager.load(params);

            // Hooks replay in launch order: launched, server config loaded, custom data created,
            // initialized, then the restore-only onRestoreFinished.
            onApplicationLaunched();
            onServerConfigLoaded();

            sCustomData = restoreCustomData(instance);
            onCustomDataCreated(sCustomData);
            onInitialized();

            onRestoreFinished();
        }
    }

    private BaseCustomData restoreCustomData(Bundle instance) {
        String key;
        BaseCustomData data;

        key = Extras.key(K.BACKUP.CUSTOM_DATA_PARCELABLE);
        // The Parcelable key is checked first, matching backup, which uses it whenever the data
        // implements Parcelable; with neither key present the result is null.
        if (instance.containsKey(key)) {
            data = (BaseCustomData) instance.getParcelable(key);
        } else {
            key = Extras.key(K.BACKUP.CUSTOM_DATA_SERIALIZABLE);
            if (instance.containsKey(key)) {
                data = (BaseCustomData) instance.getSerializable(key);
            } else {
                data = null;
            }
        }

        return data;
    }

    public final void backup(Bundle outState) {
        // Config is skipped when ConfigManager has none to give, and custom data goes under at
        // most one of the two keys, none when it is null.
        Parcelable config = ConfigManager.getParcelableConfig();
        if (config != null) {
            outState.putParcelable(Extras.key(K.BACKUP.SERVER_CONFIG), config);
        }

        if (sCustomData != null) {
            if (sCustomData.isParcelable()) {
                outState.putParcelable(Extras.key(K.BACKUP.CUSTOM_DATA_PARCELABLE), (Parcelable) sCustomData);
            } else if (sCustomData.isSerializable()) {
                outState.putSerializable(Extras.key(K.BACKUP.CUSTOM_DATA_SERIALIZABLE), (Serializable) sCustomData);
            }
        }

    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Called at application create, at termination and at each new launch.
     */
    protected void reset() {
        mInitialized = false;
        mCustomDataCreated = false;
        mServerConfigLoaded = false;

        if (shouldClearCookies()) {
            HttpDataService.clearCookies(false);
        }
    }

    protected boolean shouldClearCookies() {
        return true;
    }

    protected void onApplicationLaunched() {
        // Fetchers are shut down before being reconfigured; persistent images are on by default
        // and temporary ones are off.
        ImageFetcher.shutdownAll();

        ImageFetcherConfiguration.Builder builder;
        ImageFetcherConfiguration configuration;

        if (isSupportPersistentImage()) {
            builder = resetBuilder();
            configuration = getPersistentImageConfig(builder);
            ImageFetcher.setPersistentConfiguration(configuration);
        }

        if (isSupportTemporaryImage()) {
            builder = resetBuilder();
            configuration = getTemporaryImageConfig(builder);
            ImageFetcher.setTemporaryConfiguration(configuration);
        }
    }

    protected void onServerConfigLoaded() {
        // Reads logging, timezone and timezone_format from the config loaded by this point in the
        // sequence.
        Log.initialize(getAppName(), DeviceUtil.getAppVersionName(this), ParseUtil.parseBoolean(ConfigManager.getValue("logging")));
        DateUtil.initialize(ConfigManager.getValue("timezone"), ConfigManager.getValue("timezone_format"));

        ImageFetcherConfiguration.Builder builder;
        ImageFetcherConfiguration configuration;

        // Themed images are configured here rather than at launch because their version comes from
        // the server config; they are off by default.
        if (isSupportThemedImage()) {
            builder = resetBuilder();
            configuration = getThemedImageConfig(builder);
            ImageFetcher.setThemedConfiguration(configuration);
        }

        // Releases the shared builder, since no further image configuration follows in the
        // start-up sequence.
        mBuilder = null;
    }

    protected void onCustomDataCreated(BaseCustomData data) {

    }

    protected void onInitialized() {

    }

    protected void onRestoreFinished() {

    }

    protected String getDefaultConfig() {
        return DEFAULT_CONFIG;
    }

    protected String getDebugConfig() {
        return null;
    }

    protected boolean isSupportThemedImage() {
        return false;
    }

    protected boolean isSupportTemporaryImage() {
        return false;
    }

    protected boolean isSupportPersistentImage() {
        return true;
    }

    protected ImageFetcherConfiguration getThemedImageConfig(ImageFetcherConfiguration.Builder builder) {
        // The 0 is the fallback handed to parseInt for imageVersion; an imageVersion of "3" sets
        // version 3. This fetcher's disc cache count is set to 0.
        final int version = ParseUtil.parseInt(ConfigManager.getValue("imageVersion"), 0);
        builder.setVersion(version);
        builder.setDiscCacheCount(0);
        builder.setStubImage(getStubImageResource(IMAGE_TYPE_THEMED));
        builder.setErrorImage(getErrorImageResource(IMAGE_TYPE_THEMED));
        builder.setDiscCacheDirectory("images-themed");
        return builder.build();
    }

    protected ImageFetcherConfiguration getTemporaryImageConfig(ImageFetcherConfiguration.Builder builder) {
        // low version will be random.
        builder.setVersionRandomly();
        builder.setStubImage(getStubImageResource(IMAGE_TYPE_TEMPORARY));
        builder.setErrorImage(getErrorImageResource(IMAGE_TYPE_TEMPORARY));
        builder.setDiscCacheDirectory("images-temporary");
        return builder.build();
    }

    protected ImageFetcherConfiguration getPersistentImageConfig(ImageFetcherConfiguration.Builder builder) {
        // immutable device images.
        builder.setVersion(0);
        builder.setStubImage(getStubImageResource(IMAGE_TYPE_PERSISTENT));
        builder.setErrorImage(getErrorImageResource(IMAGE_TYPE_PERSISTENT));
        builder.setDiscCacheDirectory("images-persistent");
        return builder.build();
    }

    /**
     * Receives one of the IMAGE_TYPE constants; the default 0 is given to the builder for both
     * stub and error images.
     */
    protected int getStubImageResource(int type) {
        return 0;
    }

    protected int getErrorImageResource(int type) {
        return 0;
    }

    protected CookieDispatcher getCookieDispatcher() {
        return null;
    }

    protected void initHttpDataService() {

    }

    private ImageFetcherConfiguration.Builder resetBuilder() {
        if (mBuilder == null) {
            // Reset before each return so every configuration starts from the builder's reset
            // state rather than the previous fetcher's settings.
            mBuilder = new ImageFetcherConfiguration.Builder(this, false);
        }

        return mBuilder.reset();
    }

    private Class<?> getLauncherClass() {
        final PackageManager manager = this.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Picks the first MAIN/LAUNCHER activity declared by this package; any exception while
        // loading its class, such as a missing class, is swallowed and gives null.
        final List<ResolveInfo> list = manager.queryIntentActivities(mainIntent, 0);

        try {
            for (ResolveInfo info : list) {
                final String packageName = info.activityInfo.packageName;
                if (packageName != null && packageName.length() != 0 && packageName.equals(this.getPackageName())) {
                    final String className = info.activityInfo.name;
                    if (className != null && className.length() != 0) {
                        return Class.forName(className);
                    }
                }
            }
        } catch (Exception e) {
            // Do nothing.
        }

        return null;
    }
}
