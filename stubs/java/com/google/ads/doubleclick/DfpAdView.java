// Stands in for the Google ads SDK (com.google.ads.doubleclick, legacy DFP), which no registry
// serves. Ads are not rebuilt: it is the plain stand-in AdView.
package com.google.ads.doubleclick;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public class DfpAdView extends AdView {

    public DfpAdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity, adSize, adUnitId);
    }
}
