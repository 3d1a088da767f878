/*
 * Runs one search request on its own thread and reports back through a Handler. The query URL is
 * fixed at construction, so each search needs a new thread. run sends either a message carrying
 * the UTF-8 response body under "data" or an empty message with what set to Diary.HANDLER_ERROR if
 * anything throws.
 */
package com.draratia.android.diary.thread;

import android.net.Uri;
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

public class SearchThread extends Thread {
    /**
     * Placeholders in order: city as text, type as an integer, the query text, then offset and
     * count as integers.
     */
    private static final String API_URL = "http://api.vendor.example/diary/1/search?city=%s&type=%d&q=%s&offset=%d&count=%d";
    private final Handler handler;
    private final String url;

    public SearchThread(Handler handler, String city, int mode, String keyword, int offset, int count) {
        this.handler = handler;
        // Only the keyword is percent-encoded, so city goes in as given; for example city "x",
        // mode 1, keyword "a b", offset 0 and count 20 give
        // "...city=x&type=1&q=a%20b&offset=0&count=20".
        url = String.format(API_URL, city, mode, Uri.encode(keyword), offset, count);
    }

    @Override
    public void run() {
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(params, Diary.TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(params, Diary.TIMEOUT);
            HttpClientParams.setRedirecting(params, false);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);

            String data = EntityUtils.toString(response.getEntity(), "UTF-8");
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            Message myMessage = new Message();
            myMessage.setData(bundle);

            // The success message keeps the default what of 0 and carries the body in its Bundle.
            handler.sendMessage(myMessage);
        } catch (Exception e) {
            // Network errors, timeouts and a missing entity all reach the handler as this error
            // message.
            handler.sendEmptyMessage(Diary.HANDLER_ERROR);
        }

    }

}
