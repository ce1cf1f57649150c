/*
 * Keeps two user settings in the private preferences file named settings. One is the selected
 * sport, stored as a single comma-joined value and label string; the other is a flag for showing
 * scores.
 */
package com.garlavo.android.sportsnet.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlavo.android.sportsnet.bean.CustomData;
import com.garlavo.android.sportsnet.bean.sport.Sport;

public class SettingsUtil {

    private static final String KEY_SPORT_ID = "selectedsports";
    private static final String KEY_DISPLAY_SCORES = "displays_cores";

    private static final String SPLIT = ",";



    /**
     * Returns a two-element array of value then label. A stored value such as 12,Hockey splits
     * into two parts. A value or label containing a comma splits into more, which counts as unset,
     * and if no fallback sport exists that longer array is returned as is.
     */
    public static String[] getSelectedSport(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        String sportValueAndLabel = preferences.getString(KEY_SPORT_ID, "");
        
        String[] sportValueAndLabels = sportValueAndLabel == null || sportValueAndLabel.length() <= 0 ?
                null : sportValueAndLabel.split(SPLIT);  

     
        // Falls back to the sport at index 1. Returns null when nothing is stored and fewer than two
        // sports are available.
        if(sportValueAndLabels == null || sportValueAndLabels.length != 2){
            Sport[] sports = CustomData.getCurrentInstance().getSports();
            if(sports != null && sports.length > 1){
                sportValueAndLabels = new String[]{sports[1].getValue(),sports[1].getLabel()};
            }
        }
        
        return sportValueAndLabels;
    }

    
    public static void setSelectedSport(Context context, String sportValue, String sportLabel) {
        SharedPreferences preferences = getSharedPreferences(context);
        String sportValueAndLabel = "";
        // If either part is null, an empty string is stored, which getSelectedSport treats as
        // unset.
        if(sportValue != null && sportLabel != null){
            sportValueAndLabel = sportValue + SPLIT + sportLabel; 
        }        
        
        // commit writes synchronously and blocks the calling thread until the write finishes.
        preferences.edit().putString(KEY_SPORT_ID, sportValueAndLabel).commit();
    }

    public static boolean isDisplayScores(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Defaults to false when never set.
        return preferences.getBoolean(KEY_DISPLAY_SCORES, false);
    }

    public static void setDisplayScores(Context context, boolean displaysCores){
        SharedPreferences preferences = getSharedPreferences(context);
        preferences.edit().putBoolean(KEY_DISPLAY_SCORES, displaysCores).commit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
