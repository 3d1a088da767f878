package com.google.android.maps;

/**
 * Stand-in for a device's maps library, on the test class path only (the app as built has no maps
 * library of its own): MapUtils.isAvailableMap looks for this class.
 */
public class MapActivity {
}
