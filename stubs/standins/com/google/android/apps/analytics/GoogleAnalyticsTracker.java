package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracker, an analytics service that can't be had here: it only
 * logs what it is given.
 */
public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
        Log.i(TAG, "start " + accountId);
    }

    /**
     * Always returns true and sends nothing, unlike the real tracker, whose dispatch sends stored
     * hits.
     */
    public boolean dispatch() {
        Log.i(TAG, "dispatch");
        return true;
    }

    public void trackPageView(String page) {
        Log.i(TAG, "trackPageView " + page);
    }

    public void stop() {
        Log.i(TAG, "stop");
    }
}
