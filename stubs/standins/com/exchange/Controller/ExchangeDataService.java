package com.exchange.Controller;

import android.app.Activity;

/**
 * Stand-in for the ad exchange's data service (an ad service, not rebuilt here): it answers on
 * the main thread with 0, no ads.
 */
public class ExchangeDataService {
    public static void requestDataAsyn(Activity activity, final ExchangeDataRequestListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.dataReceived(0);
            }
        });
    }
}
