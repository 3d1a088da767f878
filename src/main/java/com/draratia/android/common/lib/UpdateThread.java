/*
 * Checks a remote version service for a newer build of the named app on a background thread, saves
 * the reported version, and can download and open the new package for install. run() fetches the
 * response and parses it with StringUtils.parseResponse into a map read by the keys "last_version"
 * and "url". It stores the version under NEW_VERSION and, when versionCompare finds it newer and
 * downloading is enabled, replaces LOCAL_FILE through downloadFile and then calls installPackage.
 * needUpdate later answers from the stored version without any network call. getWhatsNew is a
 * separate static call that hands the raw response to a Handler.
 */
package com.draratia.android.common.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.draratia.android.common.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateThread extends Thread {
	/**
	 * Gets true when a check finishes, whether or not a newer version was found, and false on any
	 * failure.
	 */
	public interface UpdateListener {
		void updateFinished(boolean result);
	}
	public static final String HANDLER_DATA_KEY = "data";
	/**
	 * The app name is appended as-is as the value of the name parameter, by both run and
	 * getWhatsNew.
	 */
	private static final String VERSION_URL = "http://www.update-host.example/service/check_version?platform=0&name=";
	private static final String KEY_LASTVERSION = "last_version";
	private static final String KEY_URL = "url";
	/**
	 * In milliseconds, and used only by getWhatsNew; run uses its own 6000 ms limits.
	 */
	private static final int TIMEOUT = 30000;
	private static final String LOCAL_FILE = "/sdcard/appdata/app.apk";

	private final UpdateListener updateListener;
	private final boolean downloadFile;
	private final String mCurrentVersion;
	private final Context mContext;
	private final String mAppName;
	/**
	 * Written by run on every successful check and read by needUpdate.
	 */
	private static final String NEW_VERSION = "new_version";

	public UpdateThread(UpdateListener updateListener, Context context, boolean downloadFile, String currentVersion, String appName){
		this.updateListener = updateListener;
		mContext = context;
		this.downloadFile = downloadFile;
		mCurrentVersion = currentVersion;
		mAppName = appName;
	}

	/**
	 * Runs on the caller's thread. Any HTTP status still delivers the body under HANDLER_DATA_KEY,
	 * while a thrown exception sends an empty message with what 0.
	 */
	public static void getWhatsNew(final Handler handler, final String appName) {
		try {
			HttpParams	httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
			// Redirects are not followed, so a redirect response's own body is what gets returned.
			HttpClientParams.setRedirecting(httpParameters, false);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(VERSION_URL + appName);
			HttpResponse response = httpclient.execute(httpget);
			String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			Bundle data = new Bundle();
			data.putString(HANDLER_DATA_KEY, responseString);
			Message message = new Message();
			message.setData(data);
			handler.sendMessage(message);
		} catch (Exception e) {
			// The handler still hears back, with no data.
			handler.sendEmptyMessage(0);
		}
	}

	public static void installPackage(Context context) {
		File apk = new File(LOCAL_FILE);
		// Does nothing when no package has been downloaded.
		if (apk.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	public static boolean needUpdate(Context context, String currentVersion) {
		String newVersion = PreferenceManager.getDefaultSharedPreferences(context).getString(NEW_VERSION, "");
		// An empty stored value means no check has saved a version, so no update is needed. For
		// example, a stored "1.10" with current "1.9" returns true.
		if (!StringUtils.isEmpty(newVersion) && versionCompare(newVersion, currentVersion)){
			return true;
		}
		return false;
	}

	/**
	 * Compares the dotted parts as whole numbers, so 1.10 is newer than 1.9 and 2.1.1 than 2.1.
	 */
	public static boolean versionCompare(String newVersion, String oldVersion){
		String[] newV = newVersion.split("\\.");
		String[] oldV = oldVersion.split("\\.");
		for (int i = 0; i < newV.length || i < oldV.length; i++) {
			int newPart = i < newV.length ? Integer.parseInt(newV[i]) : 0;
			int oldPart = i < oldV.length ? Integer.parseInt(oldV[i]) : 0;
			if (newPart != oldPart) {
				return newPart > oldPart;
			}
		}
		return false;
	}
	
	/**
	 * Returns true once the whole file is written; a failure is reported to the listener.
	 */
	public boolean downloadFile(String url, String localFile) {
		StringUtils.e("UpdateThread", "download from:"+url);
		InputStream inputStream = null;
		OutputStream localOutputStream = null;
		try {
			URLConnection urlConnection = new URL(url).openConnection();
			urlConnection.connect();
			inputStream = urlConnection.getInputStream();
			if (inputStream == null){
				throw new RuntimeException("stream is null");
			}
			localOutputStream = new FileOutputStream(localFile);
			byte[] buffer = new byte[4096];
			int byteCount = 0;
			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			while ((byteCount = inputStream.read(buffer)) != -1) {
				localOutputStream.write(buffer, 0, byteCount);
			}
			return true;
		} catch (MalformedURLException e) {
			updateListener.updateFinished(false);
		} catch (IOException e) {
			updateListener.updateFinished(false);
		} catch (Exception e) {
			updateListener.updateFinished(false);
		}finally{
			try {
				if (localOutputStream != null) {
					localOutputStream.flush();
					localOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
				// swallow when close file failed
			}
		}
		return false;
	}

	@Override
	public void run() {
		try
		{
			HttpParams	httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
			HttpClientParams.setRedirecting(httpParameters, false);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(VERSION_URL + mAppName);
			HttpResponse response = httpclient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();
			String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			StringUtils.e("UpdateThread", "statusCode:" + statusCode);
			StringUtils.e("UpdateThread", responseString);
			HashMap<String, String> map = StringUtils.parseResponse(responseString);
			String downloadUrl = map.get(KEY_URL);
			String newVersion = map.get(KEY_LASTVERSION);			
			// Saved before the comparison, so needUpdate reflects the latest reported version even
			// when downloading is off.
			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(NEW_VERSION, newVersion).commit();
			// For example, a reported "1.10" against a current "1.9" compares 10 with 9 and goes
			// on to the download.
			if (!StringUtils.isEmpty(newVersion) && versionCompare(newVersion, mCurrentVersion)){
				if (downloadFile){
					File apk = new File(LOCAL_FILE);
					File dir = apk.getParentFile();
					if (!dir.exists()){
						dir.mkdirs();
					}
					if (apk.exists()){
						apk.delete();
					}
					// On failure downloadFile has already told the listener false, so returning
					// here avoids a second call.
					if (!downloadFile(downloadUrl, LOCAL_FILE)) {
						return;
					}
					installPackage(mContext);
				}
			}
			// Reached both when no newer version exists and after the install screen has been
			// started.
			updateListener.updateFinished(true);
		}
		catch (Exception e)
		{
			// Also covers parse errors and a NumberFormatException from versionCompare.
			updateListener.updateFinished(false);
		}
	}
}
