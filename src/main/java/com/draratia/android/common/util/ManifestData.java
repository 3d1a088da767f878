package com.draratia.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestData {
    /**
     * Get the data value of AnroidManifest
     * @param context
     * @param key
     * @return data value
     */
    public static Object get(Context context, String key) {
        return readKey(context, key);
    }
    
    /**
     * Get the data value of AndroidManifest as a string
     * @param context
     * @param key
     * @return data value as a string
     */
    public static String getString(Context context, String key) {
        // Throws ClassCastException when the manifest value is not stored as a string.
        return (String) readKey(context, key);
    }
    
    /**
     * Get the data value of AndroidManifest as a boolean
     * @param context
     * @param key
     * @return data value as a boolean
     */
    public static Boolean getBoolean(Context context, String key) {
        return (Boolean) readKey(context, key);
    }
    
    /**
     * Get the data value of AndroidManifest as a integer
     * @param context
     * @param key
     * @return data value as a integer
     */
    public static int getInt(Context context, String key) {
        // Unboxing a missing key throws NullPointerException; a non-integer value throws
        // ClassCastException.
        return (Integer) readKey(context, key);
    }
    
    /**
     * Reads a meta-data entry from this package's manifest. Returns null when the package lookup
     * fails or the key is absent.
     */
    private static Object readKey(Context context, String key) {
        Object value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData == null ? null : appInfo.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            
        }
        return value;
    }
}
