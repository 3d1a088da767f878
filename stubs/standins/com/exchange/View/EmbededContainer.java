package com.exchange.View;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad exchange's list container (an ad service, not rebuilt here): it fills in
 * no ads.
 */
public class EmbededContainer {
    public EmbededContainer(Activity activity, RelativeLayout layout, ListView listView, int count) {
    }
}
