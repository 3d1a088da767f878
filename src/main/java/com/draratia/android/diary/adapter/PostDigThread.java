/*
 * Sends one item action to the web service on a background thread and reports the outcome to the
 * given Handler. run() posts the uuid, a fixed app_name, the item id and the action as a UTF-8
 * form. It reads the whole response body as a string and sends it under the key "data" in a
 * HANDLER_OK message. Any exception along the way is reported instead as an empty HANDLER_ERROR
 * message.
 */
package com.draratia.android.diary.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.diary.Diary;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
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

public class PostDigThread extends Thread {
	/* interface to post the item action */
	private final String URL = "http://api.diaryapp.example/service/1/item_action/";

	/**
	 * Used in milliseconds for both the connection and the socket read, so a stalled server fails
	 * after about six seconds and ends in HANDLER_ERROR.
	 */
	private final int TIMEOUT = 6000; // web server timeout

	private Handler handler = null;

	private String uuid;

	private String item_id; // article id

	private String action;

	public PostDigThread(Handler handler, String uuid, String item_id,
			String action) {
		this.handler = handler;
		this.uuid = uuid;
		this.item_id = item_id;
		this.action = action;
	}

	@Override
	public void run() {
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("uuid", uuid));
			nameValuePair.add(new BasicNameValuePair("app_name", "diary"));
			nameValuePair.add(new BasicNameValuePair("item_id", item_id));
			nameValuePair.add(new BasicNameValuePair("action", action));

			// publish with post method
			HttpPost httpPost = new HttpPost(URL);
			httpPost
					.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			// Redirects are not followed, so the body of a redirect response is what gets returned
			// as data.
			HttpClientParams.setRedirecting(params, false);
			HttpClient client = new DefaultHttpClient(params);
			//get data
			HttpResponse httpResponse = client.execute(httpPost);
			//get string data;
			String data = EntityUtils.toString(httpResponse.getEntity(),
					HTTP.UTF_8);
			client.getConnectionManager().shutdown();
			
			Bundle bnd = new Bundle();
			bnd.putString("data", data);
			Message msg = new Message();
			// The status code is not inspected: any response whose body can be read is reported as
			// HANDLER_OK.
			msg.what = Diary.HANDLER_OK;
			msg.setData(bnd);
			handler.sendMessage(msg);
		} catch (Exception e) {
			handler.sendEmptyMessage(Diary.HANDLER_ERROR);
		}
	}

}
