/*
 * Starts an installed app by its package name, or views the link when the name is null or the
 * package has no launch intent.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ToolUtils {
    /**
     * Opens the installed app of packageName, else url.
     */
    public static void runApplication(Context context, String packageName, String url) {
        Intent intent = packageName == null ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        context.startActivity(intent);
    }
}
