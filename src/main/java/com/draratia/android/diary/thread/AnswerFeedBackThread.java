/*
 * Background thread that posts the uuid and the app's name as a UTF-8 form to a feedback endpoint
 * and hands the raw response text to a handler. A successful reply is sent with the body under the
 * "data" key and with what left at its default. Any exception, whether from encoding, the network
 * or reading the body, sends an empty Diary.HANDLER_ERROR message instead, so the handler never
 * gets partial data.
 */
package com.draratia.android.diary.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;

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
import org.apache.http.util.EntityUtils;

public class AnswerFeedBackThread extends Thread {

    private final String URL = "http://api.diaryhub.example/feedback/1/list/";
    private final Context mContext;
    private final Handler handler;
    private final String uuid;

    public AnswerFeedBackThread(final Context context, final Handler handler, String uuid) {
        this.mContext = context;
        this.handler = handler;
        this.uuid = uuid;
    }

    public void run() {
        try {
            HttpClient httpclient = null;

            // 设置基本参数
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uuid", uuid));
            params.add(new BasicNameValuePair("app_name",
                    mContext.getString(R.string.app_name)));

            HttpPost httpRequest = new HttpPost(URL);
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpParams httpParams = new BasicHttpParams();
            // Used for both the read and the connect timeout.
            HttpConnectionParams.setSoTimeout(httpParams, Diary.TIMEOUT); // 超时设置
            HttpConnectionParams.setConnectionTimeout(httpParams, Diary.TIMEOUT);// 连接超时
            // Redirects are not followed, so the body of a 3xx reply is what gets passed on.
            HttpClientParams.setRedirecting(httpParams, false);// 设置重定向
            httpclient = new DefaultHttpClient(httpParams);
            HttpResponse httpResp = httpclient.execute(httpRequest);
            final String result = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
            // The connection manager is shut down only after the whole body has been read into
            // result.
            httpclient.getConnectionManager().shutdown();

            Bundle bundle = new Bundle();
            bundle.putString("data", result);
            Message msg = new Message();
            msg.setData(bundle);
            handler.sendMessage(msg);

        } catch (Exception e) {
            // The error message carries no bundle, so a handler that reads "data" must check what
            // first.
            handler.sendEmptyMessage(Diary.HANDLER_ERROR);
        }
    }
}
