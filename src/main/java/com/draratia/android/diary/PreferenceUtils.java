/*
 * Keeps app state in the private preference file "dairy_sp_setting": a first-launch flag, the
 * user's city list, a week-prompt counter, new-version and new-feedback flags and the last
 * city-check time. Every method reaches the file through getSettingSp or getSettingEditor, and
 * each write commits at once. The city list is stored as one string joined with CITY_SEPARATOR and
 * split back into an array when read.
 */
package com.draratia.android.diary;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    private static final String SETTING_FILE_NAME = "dairy_sp_setting";
    
    private static final String SP_WEEK_PROMPT = "show_week_prompt";
    private static final String SP_CITY_LIST_KEY = "city_list_key";
    private static final String SP_NEW_VERSION = "new_version_sps";
    private static final String SP_NEW_FEEDBACK = "new_feedback_sps";
    private static final String SP_LAST_CHECK_CITY_TIME = "last_check_city_time";
    
    private static final String SP_FIRST_LAUNCH_KEY = "first_launch_key";
    
    /**
     * Joins city names into the single stored string, so a city name containing this text would be
     * split in two when read back.
     */
    private static final String CITY_SEPARATOR = "<#city#>";
    
    /**
     * Stores true under SP_FIRST_LAUNCH_KEY; checkAppAlreadyLaunch returns false until this has
     * run.
     */
    public static void setAppAlreadyLaunch(Context context) {
        getSettingEditor(context).putBoolean(SP_FIRST_LAUNCH_KEY, true).commit();
    }
    
    public static boolean checkAppAlreadyLaunch(Context context) {
        return getSettingSp(context).getBoolean(SP_FIRST_LAUNCH_KEY, false);
    }
    
    /**
     * Example with stored list [A, B, C]: adding D builds "A<#city#>B<#city#>" in the loop, then
     * appends "C<#city#>D" and saves it; adding A or B returns from inside the loop and adding C
     * fails the last check, so a duplicate is never stored. Like getCityList, this assumes the
     * list has at least one entry.
     */
    public static void addNewCityToList(Context context, String newCity) {
        String [] currentCityList = getCityList(context);
        StringBuilder newCityListValue = new StringBuilder();
        for (int i = 0; i < currentCityList.length - 1; i++) {
            newCityListValue.append(currentCityList[i]).append(CITY_SEPARATOR);
            if (currentCityList[i].equals(newCity)) {
                return;
            }
        }
        if (!currentCityList[currentCityList.length - 1].equals(newCity)) {
            newCityListValue.append(currentCityList[currentCityList.length - 1]).append(CITY_SEPARATOR).append(newCity);
            getSettingEditor(context).putString(SP_CITY_LIST_KEY, newCityListValue.toString()).commit();
        }
    }
    
    /**
     * The default is the R.array.default_city resource joined with the separator and is used only
     * when nothing is stored yet; the resource needs at least one entry, because its last element
     * is read directly.
     */
    public static String[] getCityList(Context context) {
        String [] defaultCityList = context.getResources().getStringArray(R.array.default_city);
        StringBuilder defaultValue = new StringBuilder();
        for (int i = 0; i < defaultCityList.length - 1; i++) {
            defaultValue.append(defaultCityList[i]).append(CITY_SEPARATOR);
        }
        defaultValue.append(defaultCityList[defaultCityList.length - 1]);
        String [] cityList = getSettingSp(context).getString(SP_CITY_LIST_KEY, defaultValue.toString()).split(CITY_SEPARATOR);
        return cityList;
    }
    
    public static int getShowWeekPromptNum(Context context) {
        return getSettingSp(context).getInt(SP_WEEK_PROMPT, 0);
    }
    
    public static void reduceShowWeekPromptNum(Context context) {
        // Decreases the counter by one but never below zero: 3 becomes 2, and 0 stays 0.
        int number = (getShowWeekPromptNum(context) - 1) >= 0 ? getShowWeekPromptNum(context) - 1 : 0;
        getSettingEditor(context).putInt(SP_WEEK_PROMPT, number).commit();
    }
    
    /**
     * Increases the stored counter by one, starting from 0 when it is unset.
     */
    public static void addShowWeekPromptNum(Context context) {
        int number = getShowWeekPromptNum(context);
        getSettingEditor(context).putInt(SP_WEEK_PROMPT, ++number).commit();
    }
    
    public static boolean hasNewVersion(Context context) {
        return getSettingSp(context).getBoolean(SP_NEW_VERSION, false);
    }
    
    public static void setNewVersion(Context context, boolean isNewVersion) {
        getSettingEditor(context).putBoolean(SP_NEW_VERSION, isNewVersion).commit();
    }
    
    public static boolean hasNewFeedback(Context context) {
        return getSettingSp(context).getBoolean(SP_NEW_FEEDBACK, false);
    }
    
    public static void setNewFeedbackStatus(Context context, boolean isNewFeedback) {
        getSettingEditor(context).putBoolean(SP_NEW_FEEDBACK, isNewFeedback).commit();
    }
    
    public static String getLastCheckCityListTime(Context context) {
        return getSettingSp(context).getString(SP_LAST_CHECK_CITY_TIME, "");
    }
    
    public static void setLastCheckCityListTime(Context context, String date) {
        // A null date is stored as "", which getLastCheckCityListTime also returns when nothing
        // has been saved.
        if (date == null) {
            date = "";
        }
        getSettingEditor(context).putString(SP_LAST_CHECK_CITY_TIME, date).commit();
    }
    
    /**
     * Each call returns a new editor, so changes must be committed on the same editor they were
     * made on.
     */
    public static SharedPreferences.Editor getSettingEditor(Context context) {
        return getSettingSp(context).edit();
    }
    
    public static SharedPreferences getSettingSp(Context context) {
        return context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
    }
}
