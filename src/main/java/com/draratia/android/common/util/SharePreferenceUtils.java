/*
 * Thin wrappers over Android SharedPreferences: static string get and set on the default
 * preferences, and instance methods that open a private named preference file.
 */
package com.draratia.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePreferenceUtils {
    /**
     * A null context returns null rather than throwing; a missing key also yields null.
     */
    public static String getStringValue(Context context, String key) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        } else {
            return null;
        }
    }
    public static void setStringValue(Context context, String key, String value) {
        if (context != null) {
            // commit() writes synchronously, so the caller's thread waits for the disk write.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
        }
    }
    
    /**
     * Unlike the string helpers, these are instance methods, so a caller needs a
     * SharePreferenceUtils object, and a null context is not checked.
     */
    public SharedPreferences.Editor getPrivateEdit(Context context, String name){
        SharedPreferences settings = context.getSharedPreferences(name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editData = settings.edit();
        return editData;
    }
    
    public SharedPreferences getPrivatePreference(Context context, String name){
        return context.getSharedPreferences(name, Activity.MODE_PRIVATE);
    }
}
