/*
 * Background thread that fetches the list of supported cities and passes the raw response text to
 * a handler under the "data" key. It uses a fixed URL, applies Diary.TIMEOUT to both the read and
 * connect timeouts and turns off redirects. Any exception becomes an empty Diary.HANDLER_ERROR
 * message.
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

public class GetCityListThread extends Thread {

    private final String URL = "http://api.diaryhub.example/diary/1/support_cities/";
    private final Handler mHandler;

    public GetCityListThread(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        try {

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, Diary.TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, Diary.TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, false);
            // A new client is created for each run, so no connection or cookie state carries over
            // from earlier requests.
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpGet httpRequest = new HttpGet(URL);
            HttpResponse httpResp = httpClient.execute(httpRequest);

            final String result = EntityUtils
                    .toString(httpResp.getEntity(), "UTF-8");

            Bundle bundle = new Bundle();
            bundle.putString("data", result);
            Message msg = new Message();
            msg.setData(bundle);
            // No what is set on the success message, so it goes out with the default value of 0.
            mHandler.sendMessage(msg);
            
        } catch (Exception e) {
            mHandler.sendEmptyMessage(Diary.HANDLER_ERROR);
        }
    }
}
