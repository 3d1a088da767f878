/*
 * Network helpers: one downloads a URL's whole body into memory with a blocking GET, and the
 * others read ConnectivityManager's active network to tell whether it is available and whether it
 * is Wi-Fi.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    /**
     * Blocks until the whole response body is read, so it must not run on the UI thread; any URL,
     * connection or read error propagates to the caller.
     */
    public static byte[] downLoadImage(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            // The connect timeout is 5 seconds (5 * 1000 ms).
            conn.setConnectTimeout(5 * 1000);
            InputStream inStream = conn.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // The 100 KB buffer is reused for each read, and only the len bytes actually read are
            // copied out, so a short final chunk adds no stray bytes.
            byte[] buffer = new byte[100 * 1024];
            int len = 0;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inStream.close();
            return outStream.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
    
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network at all counts as unavailable.
        return networkInfo != null ? networkInfo.isAvailable() : false;
    }
    
    public static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();  
        // Returns false when there is no active network or it is unavailable.
        return activeNetInfo != null && activeNetInfo.isAvailable() ? (ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) : false;
    }
}
