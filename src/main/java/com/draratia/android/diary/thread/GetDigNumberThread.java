/*
 * Background thread that fetches the summary for one item id and returns the raw response text to
 * a handler. A successful reply is sent with what set to Diary.HANDLER_OK and a bundle that holds
 * the text under "data" and the requested id under "id", so the handler can match it to its item.
 * A failure sends an empty Diary.HANDLER_ERROR message that does not carry the id.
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

public class GetDigNumberThread extends Thread {

    private Handler mHandler;
    private long mId;

    private static final String URL = "http://api.diaryhub.example/service/1/"
            + "item_summary/?app_name=diary&item_id=%s";

    private String mUrl;

    public GetDigNumberThread(Handler handler, long id) {

        mHandler = handler;
        // The long id becomes a decimal string for the %s placeholder; for example, 1234 gives
        // item_id=1234.
        mUrl = String.format(URL, id + "");
        mId = id;
    }

    @Override
    public void run() {

        // The full request URL is logged through Diary.printLog before the request starts.
        Diary.printLog(mUrl);

        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, Diary.TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, Diary.TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, false);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpGet httpRequest = new HttpGet(mUrl);
            HttpResponse httpResp = httpClient.execute(httpRequest);
            String result = EntityUtils
                    .toString(httpResp.getEntity(), "UTF-8");

            Bundle bundle = new Bundle();
            bundle.putString("data", result);
            bundle.putLong("id", mId);
            Message msg = new Message();
            msg.what = Diary.HANDLER_OK;
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            mHandler.sendEmptyMessage(Diary.HANDLER_ERROR);
        }

    }

}
