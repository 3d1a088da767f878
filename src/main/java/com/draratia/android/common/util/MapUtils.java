/*
 * Probes for a class by name; any Throwable, including a missing-class error, counts as absent.
 */
package com.draratia.android.common.util;

public class MapUtils {
    /**
     * Whether the device has the Google Maps library.
     */
    public static boolean isAvailableMap() {
        try {
            Class.forName("com.google.android.maps.MapActivity");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
