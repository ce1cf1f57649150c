/*
 * Holds the app-wide sport list. The list starts with entries made from the first two configured
 * main tabs, followed by the sports parsed from the server, and callers look up a sport by its
 * value.
 */
package com.garlavo.android.sportsnet.bean;

import com.garlavo.android.sportsnet.bean.sport.Sport;
import com.garlavo.framework.application.BaseCustomData;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.application.config.Tab;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomData extends BaseCustomData implements Serializable {
    private static final long serialVersionUID = 3870468285897793327L;

    private Sport[] mSports;

    public static CustomData getCurrentInstance() {
        return (CustomData) BaseCustomData.getCurrentInstance();
    }

    public Sport[] getSports() {
        return mSports;
    }

    public Sport getSelectedSport(String value) {
        // A linear scan returns the first sport whose value equals the argument, or null when none
        // matches.
        for (Sport sport : mSports) {
            if (sport.getValue().equals(value)) {
                return sport;
            }
        }
        return null;
    }

    public void setSports(Sport[] sports, boolean isPhone) {
        ArrayList<Tab> tabs = ConfigManager.getTabs(isPhone ? "main" : "main_tablet");
        // When no tabs are configured the server list is stored as given, with no synthetic
        // entries, and it may be null.
        if (tabs == null || tabs.isEmpty()) {
            mSports = sports;
            return;
        }
        int length = 0;
        if (sports != null && sports.length > 0)
            length = sports.length;
        // Tabs are expected to number at two or more here. For example, with 5 sports and 2 tabs
        // the array holds 7: live at 0, all at 1, sports at 2 to 6.
        mSports = new Sport[length + tabs.size()];
        Tab tab1 = tabs.get(0);
        Sport sn = new Sport();
        sn.setLabel(tab1.getText());
        sn.setValue(Sport.ID_SPORTSNET_LIVE);
        sn.setPage(tab1.getDefaultPage());
        sn.setOptions(tab1.getOptions());
        mSports[0] = sn;
        Tab tab2 = tabs.get(1);
        Sport all = new Sport();
        all.setLabel(tab2.getText());
        all.setValue(Sport.ID_ALL_SPORTS);
        all.setPage(tab2.getDefaultPage());
        all.setOptions(tab2.getOptions());
        mSports[1] = all;
        if (length != 0) {
            for (int i = 0; i < sports.length; i++) {
                // The caller's Sport objects are changed in place so that every sport opens the
                // second tab's default page.
                sports[i].setPage(tab2.getDefaultPage());
                mSports[i + 2] = sports[i];
            }
        }
    }
}
