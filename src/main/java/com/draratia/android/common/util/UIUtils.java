/*
 * Thin UI helpers: a network check, resource or text toasts, and dip-to-pixel conversion. A toast
 * posted this way appears only after the main looper runs, even when the caller is already on the
 * main thread.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class UIUtils {
    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static void displayToast(Context context, int resId) {
        // The string is resolved on the caller's thread; only showing the toast is posted.
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void displayLongTimeToast(Context context, int resId) {
        displayLongTimeToast(context, context.getString(resId));
    }

    public static void displayLongTimeToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static float dip2Px(Context context, float dip) {
        // Multiplies by the display density without rounding; for example, 10 dip at density 1.5
        // gives 15.0.
        return dip * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Worker threads call the toasts too, so they are shown from the main thread.
     */
    private static void showToast(final Context context, final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
