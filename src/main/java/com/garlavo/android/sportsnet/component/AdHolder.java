/*
 * Builds a DFP banner for an activity from the "adSiteId" config value, returning null when that
 * value is blank. Otherwise the banner already has its request started, and the caller must add
 * the returned view to a layout.
 */
package com.garlavo.android.sportsnet.component;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpAdView;
import com.garlavo.common.util.StringUtil;
import com.garlavo.framework.application.config.ConfigManager;

public class AdHolder {
    private static final String KEY_AD_UNIT_ID = "adSiteId";

    public static AdView loadAd(final Activity activity) {
        final String adSiteId = ConfigManager.getValue(KEY_AD_UNIT_ID);
        if (StringUtil.isBlankSpace(adSiteId)) {
            return null;
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        float density = outMetrics.density;

        // AdSize takes density-independent units, so dividing by density keeps the banner 480 by
        // 80 physical pixels; at density 2.0 the size is 240 by 40.
        int adWidth = (int) (480f / density);
        int adHeight = (int) (80f / density);

        AdSize adSize = new AdSize(adWidth, adHeight);

        DfpAdView adView = new DfpAdView(activity, adSize, adSiteId);

        AdRequest adRequest = new AdRequest();

        // Initiate a generic request to load it with an ad.
        adView.loadAd(adRequest);

        return adView;
    }
}
