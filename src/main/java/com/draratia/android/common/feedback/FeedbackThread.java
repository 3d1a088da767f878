/*
 * Background thread that posts one piece of feedback as a UTF-8 form to a fixed URL and then calls
 * the listener. run sets 30-second timeouts and turns off redirects. It sends the device ID, OS
 * release, app name and version, subject and content as form fields, then logs the response time,
 * the status and, on 200, the body. The volatile stop flag, set by setStop from another thread,
 * skips the request if it is set before sending and suppresses finishFeedback. Exceptions are
 * swallowed, so unless stopped the listener is called whether or not the post worked.
 */
package com.draratia.android.common.feedback;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.draratia.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FeedbackThread extends Thread {
	public interface FeedbackListener{
		public void finishFeedback();
	}
	
	public static final String FEEDBACK_URL = "http://api.service.example/feedback/1/submit";
	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	public static final int TIMEOUT = 30000;
	
	private final String mContent;
	private final String mAppVersion;
	private final String mAppName;
	private final String mAppSubject;
	
	private final FeedbackListener mListener;
	private final Context mContext;
	/**
	 * Volatile, so a setStop call from another thread is seen by run.
	 */
	private volatile boolean stop = false;

	/**
	 * 快速创建反馈线程功能，必须调用start方法启动线程。
	 * @param context 反馈线程上下文
	 * @param listener
	 *            网络请求后回调。
	 * @param content
	 *            反馈内容。
	 * @param appVersion
	 *            软件版本。
	 * @param appName
	 *            软件编码。
	 * @param strSubject
	 *            软件反馈标题，一般为反馈分区。
	 */
	
	public FeedbackThread(Context context, FeedbackListener listener, String content, String appVersion, String appName, String strSubject) {
		super();
		this.mContext = context;
		this.mListener = listener;
		this.mContent = content;
		this.mAppVersion = appVersion;
		this.mAppName = appName;
		this.mAppSubject = strSubject;
	}

	@Override
	public void run() {
		try {
			// 求得反馈请求。
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			// Redirects are not followed; a 3xx reply only counts as a non-200 status, which is
			// logged and otherwise ignored.
			HttpClientParams.setRedirecting(params, false);
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			HttpPost httpPost = new HttpPost(FEEDBACK_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			nameValuePairs.add(new BasicNameValuePair("uuid", telephonyManager.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("type", "1"));
			nameValuePairs.add(new BasicNameValuePair("user_agent", "andriod " + Build.VERSION.RELEASE)); // 版本号。
			// The app name and version are joined with one space, e.g. "demo" and "1.2" give "demo
			// 1.2".
			nameValuePairs.add(new BasicNameValuePair("referer", mAppName + " " + mAppVersion)); //软件名称及版本。
			nameValuePairs.add(new BasicNameValuePair("subject", mAppSubject)); // 软件反馈默认分组名。
			nameValuePairs.add(new BasicNameValuePair("question", mContent)); // 反馈内容。
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			// stop is read only here and in finally; a setStop during execute doesn't abort the
			// request but does suppress the callback.
			if (stop == false) {
				long before = System.currentTimeMillis();
				HttpResponse httpResponse = httpClient.execute(httpPost);
	
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				StringUtils.e("FeedbackThread", "response time:" + (System.currentTimeMillis() - before));
				StringUtils.e("FeedbackThread", "statusCode:" + statusCode);
				if (statusCode == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					// The reply body is read only to be logged; nothing parses it.
					StringUtils.e("FeedbackThread", EntityUtils.toString(httpEntity, HTTP.UTF_8));
				}
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
		} finally {
			// Runs on this worker thread, so a listener that touches views must switch to the UI
			// thread itself.
			if (stop == false) {
				mListener.finishFeedback();
			}
		}
	}
	
	public synchronized void setStop() {
		this.stop = true;
	}
}
