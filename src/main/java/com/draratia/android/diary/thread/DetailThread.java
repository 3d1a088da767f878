/*
 * Background thread that downloads one article's detail JSON by id and delivers the raw text to a
 * handler under the "data" key. The URL is built once in the constructor. run sets the read and
 * connect timeouts from Diary.TIMEOUT and turns off redirects. On any exception it sends an empty
 * Diary.HANDLER_ERROR message instead of data.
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

public class DetailThread extends Thread {

    private static final String API_URL = "http://api.diaryhub.example/diary/1/detail?id=%d";

    private final Handler mHandler;
    private final String mURL;

    public DetailThread(Handler handler, int id) {
        mHandler = handler;
        // %d writes the int id in decimal; for example, 42 gives detail?id=42.
        mURL = String.format(API_URL, id);
    }

    @Override
    public void run() {
        try {

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, Diary.TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, Diary.TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, false);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpGet httpRequest = new HttpGet(mURL);
            HttpResponse httpResp = httpClient.execute(httpRequest);
            String result = EntityUtils.toString(httpResp.getEntity(), "UTF-8");

            Bundle bundle = new Bundle();
            bundle.putString("data", result);
            // The success message leaves what at its default and carries only the bundle.
            Message msg = new Message();
            msg.setData(bundle);
            mHandler.sendMessage(msg);

        } catch (Exception e) {
            mHandler.sendEmptyMessage(Diary.HANDLER_ERROR);
        }
    }
}
