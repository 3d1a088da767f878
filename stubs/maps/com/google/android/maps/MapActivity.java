package com.google.android.maps;

/**
 * The device's maps library, present for the tests: MapUtils looks for this class.
 */
public class MapActivity {
}
