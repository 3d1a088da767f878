package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MobclickAgent analytics service, which can't be had here: it only logs what it
 * is given.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onError(Context context) {
        Log.i(TAG, "onError");
    }

    /**
     * Only logs here; the real agent records the event for upload to its analytics service.
     */
    public static void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent " + event);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, "onEvent " + event + " " + label);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }
}
