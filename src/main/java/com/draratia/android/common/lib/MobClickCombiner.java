/*
 * Static helpers that forward analytics events to Google Analytics as page views and to
 * MobclickAgent. Events with parameters are also kept in a persistent queue of query strings that
 * is sent to a fixed URL one entry at a time. Entries live in a private SharedPreferences file
 * keyed by time in seconds; requestDelaySend sends one entry as a GET on a new thread and, on
 * status 200, removes it and moves to the next. On failure it stops, and the entry waits for the
 * next addQueueEvent or setAppName call. App name and version are kept in static fields and saved
 * to default preferences, so the getters still work in a new process before setAppName runs.
 */
package com.draratia.android.common.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mobclick.android.MobclickAgent;
import com.draratia.android.common.util.DefaultCookieStore;
import com.draratia.android.common.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MobClickCombiner {
	
	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_APP_VERSION_NAME = "appVersionName";
	/**
	 * Created lazily by getTracker, or replaced and started by setAppName.
	 */
	private static GoogleAnalyticsTracker tracker = null;
	private static String appName = null;
	private static String appVersionName = null;
	
	private static final String CALL_URL = "http://api.service.example/__utm.gif";
	private static final int TIMEOUT = 30000;
	private static final String QUEUE_NAME = "calleventqueue";
	/** Set while an entry is being sent, so only one chain sends the queue at a time. */
	private static volatile boolean sending = false;
	
	/**
	 * Joins entries as key=value pairs with "&", in HashMap iteration order, each side encoded for
	 * a URL. For example, event=a and label=b c give "event=a&label=b%20c" or "label=b%20c&event=a".
	 */
	private static void addQueueEvent(final Context context,Map<String, String> params){
		StringBuffer sb = new StringBuffer();
		// Null or empty params add no entry, but requestDelaySend still runs so older entries get
		// sent.
		if(null!=params&&!params.isEmpty()){
			Set<String> keys = params.keySet();
			for(String key:keys){
				String value = params.get(key);
				if(sb.length()>0){
					sb.append("&");
				}
				sb.append(Uri.encode(key)).append("=").append(Uri.encode(value));
			}
		}
		
		if(sb.length()>0){
			SharedPreferences queueStreamPreferences = context.getSharedPreferences(QUEUE_NAME, Context.MODE_PRIVATE);
			// The queue key is the current time in whole seconds; a later event within the same
			// second takes the next free key (seconds.1, seconds.2, ...), so none is replaced.
			long seconds = System.currentTimeMillis()/1000;
			String key=""+seconds;
			for(int i=1;queueStreamPreferences.contains(key);i++){
				key=seconds+"."+i;
			}
			queueStreamPreferences.edit().putString(key, sb.toString()).commit();
		}
		requestDelaySend(context);
	}
	
	public static String getAppName(Context context){
		
		// Falls back to the saved name, and to an empty string when none was ever saved.
		if(StringUtils.isEmpty(appName)){
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			return sharedPreferences.getString(KEY_APP_NAME, "");
		}else{
			return appName;
		}
	}
	
	public static String getAppVersionName(Context context){
		if(StringUtils.isEmpty(appVersionName)){
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			return sharedPreferences.getString(KEY_APP_VERSION_NAME, "");
			}else{
			return appVersionName;
		}
	}
	
	private static GoogleAnalyticsTracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
		}
		return tracker;
	}
	
	public static void onError(Context context) {
		MobclickAgent.onError(context);
	}

	/**
	 * Tracker errors are caught so the MobclickAgent call still happens; app name "demo" and event
	 * "open" give the page "/android/demo/open".
	 */
	public static void onEvent(Context context, String event) {
		try{
			getTracker().trackPageView(
					"/android/" + getAppName(context) + "/" + event);
		}catch(Exception e){
			
		}
		MobclickAgent.onEvent(context, event);
	}
	
	public static void onEvent(Context context, String event, String label) {
		try{
			getTracker().trackPageView(
					"/android/" + getAppName(context) + "/" + event + "/" + label);
		}catch(Exception e){
			
		}
		MobclickAgent.onEvent(context, event, label);
	}
	
	/**
	 * event and label are put after the copy of params, so they replace any "event" or "label"
	 * keys in it; the caller's map is left unchanged.
	 */
	public static void onEvent(Context context, String event, String label, Map<String, String> params) {
		onEvent(context, event, label);
		Map<String, String> queueParams = new HashMap<String, String>();
		if(null != params){
			queueParams.putAll(params);
		}
		queueParams.put("event", event);
		queueParams.put("label", label);
		addQueueEvent(context, queueParams);
	}
	
	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}
	
	public static void onStop(){
		getTracker().stop();
	}
	
	/**
	 * Synchronized so that checking and setting sending is atomic across callers, and only one
	 * worker thread sends at a time.
	 */
	private static synchronized void requestDelaySend(final Context context){
		final SharedPreferences queueStreamPreferences = context.getSharedPreferences(QUEUE_NAME, Context.MODE_PRIVATE);
		final Map<String, ?> queueList = queueStreamPreferences.getAll();
		if(!sending&&null!=queueList&&!queueList.isEmpty()){
			sending = true;
			// Takes the first key in the map's iteration order, which the Map interface does not
			// tie to the time the entry was added.
			final String timeStamp = queueList.keySet().iterator().next();
			final String value = (String) queueList.get(timeStamp);
			new Thread(){
				@Override
				public void run() {
					super.run();
					boolean result = false;
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
					HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
					HttpClientParams.setRedirecting(httpParams, false);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
					// Cookies come from DefaultCookieStore.getSingleStore, given the app version
					// and name.
					httpClient.setCookieStore(DefaultCookieStore.getSingleStore(context,getAppVersionName(context), getAppName(context)));
					// The queue key goes out as the timestamp parameter, e.g. key "seconds.1" with
					// entry "event=a" gives "?timestamp=seconds.1&event=a".
					String urlStr = CALL_URL + "?timestamp="+timeStamp+"&" + value;
					HttpGet httpGet = new HttpGet(urlStr);
					try {
						HttpResponse httpResponse = httpClient.execute(httpGet);
						int statusCode = httpResponse.getStatusLine().getStatusCode();
						// Any status other than 200, or an IO or protocol exception, leaves result
						// false and the entry in the queue.
						result = statusCode == 200;
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
					} finally{
						httpClient.getConnectionManager().shutdown();
						// 发送成功后从队列中删除，并继续发送下一条
						if(result==true){
							queueStreamPreferences.edit().remove(timeStamp).commit();
							sending = false;
							MobClickCombiner.requestDelaySend(context);
						} else {
							sending = false;
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Starts the tracker with a fixed account id and dispatches pending hits. The stored name and
	 * version are written only when none is saved, so a later call with a new version updates the
	 * static field but not the saved value. Ends by flushing the event queue.
	 */
	public static void setAppName(final String thisAppName, String thisAppVersionName, Context context) {
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", context);
		tracker.dispatch();
		appName = thisAppName;
		appVersionName = thisAppVersionName;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String sharedAppVersion=sharedPreferences.getString(KEY_APP_VERSION_NAME, "");
		if(!StringUtils.isEmpty(appVersionName)){
			if(StringUtils.isEmpty(sharedAppVersion)){
				sharedPreferences.edit().putString(KEY_APP_VERSION_NAME, appVersionName).commit();
			}
		}
		String sharedAppName=sharedPreferences.getString(KEY_APP_NAME, "");
		if(!StringUtils.isEmpty(appName)){
			if(StringUtils.isEmpty(sharedAppName)){
				sharedPreferences.edit().putString(KEY_APP_NAME, appName).commit();
			}
		}
		requestDelaySend(context);
		
	}
}
