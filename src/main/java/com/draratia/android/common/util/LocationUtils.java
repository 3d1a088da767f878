/*
 * Prompts the user to turn on location when neither network nor GPS location is enabled.
 * checkNetProvider first asks MapUtils.isAvailableMap(), then queries LocationManager, and only
 * when both providers are off shows a dialog whose button opens the system location settings.
 */
package com.draratia.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationUtils {
    public static void checkNetProvider(final Activity activity,final String title,final String message ,final String flagText,final String eSetting) {
        // When MapUtils.isAvailableMap() returns false, the method returns before any provider
        // check or dialog.
        if (!MapUtils.isAvailableMap()) {
            return;
        }
        try {
            // The dialog appears only when both providers are disabled; if either one is enabled,
            // nothing is shown.
            if (!((LocationManager)activity.getSystemService (Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    &&!((LocationManager)activity.getSystemService (Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)){
                new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message)
                .setPositiveButton(flagText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent i = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(i);
                        } catch (Exception e1) {
                            try {
                                UIUtils.displayLongTimeToast(activity, eSetting);
                            } catch (Exception e) {
                            }
                        }
                    }

                }).show();
            }
        } catch (Exception e) {
        }
    }
}
