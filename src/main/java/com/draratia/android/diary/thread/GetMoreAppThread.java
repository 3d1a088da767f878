/*
 * Fetches the more-apps listing on its own thread with one HTTP GET and hands the raw response
 * body to the Handler given at construction. On success the handler gets a message whose Bundle
 * holds the body as a UTF-8 string under "data"; any exception instead sends an empty message
 * whose what is Diary.HANDLER_ERROR.
 */
package com.draratia.android.diary.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.diary.Diary;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GetMoreAppThread extends Thread {
    private final String URL = "http://api.vendor.example/service/1/more_apps?current=diary&platform=0";

    private final Handler mHandler;

    public GetMoreAppThread(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(params, Diary.TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(params, Diary.TIMEOUT);
            // With redirects off, a redirect response is not followed, and its own body is what
            // gets read and passed on.
            HttpClientParams.setRedirecting(params, false);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpGet httpGet = new HttpGet(URL);
            HttpResponse response = httpClient.execute(httpGet);

            String data = EntityUtils.toString(response.getEntity(), "UTF-8");
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            // The success message has no what code, so it keeps the default 0; receivers read the
            // body from the "data" key.
            Message myMessage = new Message();
            myMessage.setData(bundle);

            mHandler.sendMessage(myMessage);
        } catch (Exception e) {
            // Timeouts after Diary.TIMEOUT, connection errors and a response with no entity all
            // end up here.
            mHandler.sendEmptyMessage(Diary.HANDLER_ERROR);
        }
    }
}
