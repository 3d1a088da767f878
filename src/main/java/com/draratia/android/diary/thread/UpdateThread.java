/*
 * Asks a version service for the newest release, stores the advertised version in default shared
 * preferences, and, when built with download set, saves the package to a fixed file and opens the
 * system installer on it. run does the check and optional download, then always reports once to
 * the UpdateListener from the worker thread. needUpdate later compares the stored version with the
 * installed one without any network call. getWhatsNew is a separate static fetch of the same
 * service that posts the raw body to a Handler. The context is kept in a static field, so all
 * instances share the one built last.
 */
package com.draratia.android.diary.thread;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.diary.Diary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateThread extends Thread {
    private static final String LOCAL_FILE = "/sdcard/vendor/diary.apk";
    private static final String VERSION_URL = "http://www.vendor.example/service/check_version?name=diary&platform=0";
    /**
     * Preference key that run writes and needUpdate reads.
     */
    private static final String NEW_VERSION = "new_version";

    /**
     * Keys looked up in the map that StringUtils.parseResponse builds from the version response.
     */
    private static final String KEY_LASTVERSION = "last_version";
    private static final String KEY_URL = "url";
    private static Context mContext;
    private final boolean downloadFile;
    private final UpdateListener updateListener;

    public UpdateThread(UpdateListener listener, Context context, boolean download) {
        this.updateListener = listener;
        UpdateThread.mContext = context;
        this.downloadFile = download;
    }

    /**
     * Runs the request on the caller's thread and blocks it until the response arrives or
     * Diary.TIMEOUT expires; success sends the body under "data".
     */
    public static void getWhatsNew(Handler handler) {
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(params, Diary.TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(params, Diary.TIMEOUT);
            HttpClientParams.setRedirecting(params, false);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpGet httpGet = new HttpGet(VERSION_URL);
            HttpResponse response = httpClient.execute(httpGet);

            String data = EntityUtils.toString(response.getEntity(), "UTF-8");
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            Message myMessage = new Message();
            myMessage.setData(bundle);
            handler.sendMessage(myMessage);
        } catch (Exception e) {
            // The handler still hears back, with no data.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Does nothing if no file exists at LOCAL_FILE; otherwise asks the system to view the file as
     * a package archive, which opens the package installer.
     */
    public static void installPackage(Context context) {
        File apk = new File(LOCAL_FILE);
        if (apk.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * Returns false until run has stored a non-empty version; otherwise compares that stored
     * version with the installed version name.
     */
    public static boolean needUpdate(Context context) {
        String new_version = PreferenceManager.getDefaultSharedPreferences(context).getString(NEW_VERSION, "");
        if (!StringUtils.isEmpty(new_version)) {
            String version = Diary.getVersionName(context);
            return versionCompare(new_version, version);
        }
        return false;
    }

    /**
     * Delegates to the common library's versionCompare; run and needUpdate pass the advertised
     * version first and treat true as meaning an update is needed.
     */
    public static boolean versionCompare(String newVersion, String currentVersion) {
        return com.draratia.android.common.lib.UpdateThread.versionCompare(newVersion, currentVersion);
    }

    /**
     * Returns true once the whole file is written; run reports a failure to the listener.
     */
    public boolean downloadFile(String url, String local_target) {
        OutputStream output = null;
        InputStream stream = null;
        try {
            StringUtils.e("UpdateThread", "download from:" + url);
            URL source = new URL(url);
            URLConnection connection = source.openConnection();
            connection.connect();
            stream = connection.getInputStream();
            // Turns a null stream into an exception, so it takes the same false path as any other
            // failure.
            if (stream == null) {
                throw new RuntimeException("stream is null");
            }

            // Creates or overwrites the target; its parent directory must already exist, which run
            // makes sure of before calling.
            output = new FileOutputStream(local_target);
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            // Copies in 4096-byte chunks until read returns -1; a 10000-byte file takes reads of
            // 4096, 4096 and 1808 bytes.
            while ((bytesRead = stream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            return true;
        }

        catch (final Exception e) {
            // false below; run reports it
        } finally {
            // The file is flushed and closed before the input stream; errors while closing are
            // caught here and do not change the result already chosen.
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    @Override
    public void run() {
        String url = null;
        // Starts true, so the early returns for a missing or not-newer version still report true
        // to the listener through finally.
        boolean success = true;
        try {
            HttpParams params = new BasicHttpParams();
            // A fixed 6000 ms timeout is used here instead of Diary.TIMEOUT.
            HttpConnectionParams.setSoTimeout(params, 6000);
            HttpConnectionParams.setConnectionTimeout(params, 6000);
            HttpClientParams.setRedirecting(params, false);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpGet httpGet = new HttpGet(VERSION_URL);
            HttpResponse response = httpClient.execute(httpGet);
            // The status code is only logged; the body is parsed whatever the status.
            int statusCode = response.getStatusLine().getStatusCode();
            String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
            StringUtils.e("UpdateThread", "statusCode:" + statusCode);
            StringUtils.e("UpdateThread", responseContent);

            HashMap<String, String> params_map = StringUtils.parseResponse(responseContent);
            url = params_map.get(KEY_URL);
            String last_version = params_map.get(KEY_LASTVERSION);
            // The advertised version is stored before any check, so needUpdate sees the latest
            // answer even when no download follows.
            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .edit()
                    .putString(NEW_VERSION, last_version)
                    .commit();

            if (StringUtils.isEmpty(last_version)) {
                return;
            }
            // version compare
            String version = Diary.getVersionName(mContext);
            boolean result = versionCompare(last_version, version);
            if (!result) {
                return;
            }

            // Without download the thread only records the version; the file and installer are
            // touched only here.
            if (downloadFile) {
                File apk = new File(LOCAL_FILE);
                File parent = apk.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                // Removes any earlier download before the new one is written.
                if (apk.exists()) {
                    apk.delete();
                }
                // If the response had no url key, url is null, new URL throws inside downloadFile,
                // and this returns false.
                success = downloadFile(url, LOCAL_FILE);
                if (success) {
                    installPackage(mContext);
                }
            }
        } catch (final Exception e) {
            // Parse errors, network failures and timeouts all report false.
            success = false;
        } finally {
            // Runs exactly once on every path, on this worker thread rather than the UI thread.
            updateListener.updateFinish(success);
        }
    }

    /**
     * Receives run's outcome: true when no update was needed or the download finished, false on
     * any failure.
     */
    public interface UpdateListener {
        public void updateFinish(boolean result);
    }

}
