/*
 * Background thread that fetches one page of recent articles for a city and passes the raw JSON
 * text to a handler, together with the city it asked for. The request URL, including the device
 * ID, is fixed at construction. run applies Diary.TIMEOUT to both the read and connect timeouts,
 * turns off redirects and attaches the cookie store returned by DefaultCookieStore.getSingleStore
 * for the app's version name. Any exception becomes an empty Diary.HANDLER_ERROR message.
 */
package com.draratia.android.diary.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.draratia.android.common.util.DefaultCookieStore;
import com.draratia.android.diary.Diary;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ArticleThread extends Thread {

    private static final String API_URL = "http://api.diaryhub.example/diary/1/recent?city=%s&offset=%d&count=%d";

    private final Handler mHandler;
    private final String mURL;
    private String mCity;
    private Context mContext;

    /**
     * offset and count go straight into the query string. For example, city "x", offset 20 and
     * count 10 give recent?city=x&offset=20&count=10, followed by the uuid, app_name and platform
     * parameters.
     */
    public ArticleThread(Handler handler, String city, int offset, int count,
            Context context) {
        mCity = city;
        mHandler = handler;

        // Reading the device ID needs the phone-state permission. If it is not granted,
        // getDeviceId throws a SecurityException here in the constructor, on the caller's thread
        // rather than in run.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String account = "&uuid=" + tm.getDeviceId();
        // The uuid suffix is joined to the template before String.format fills its three
        // placeholders.
        mURL = String.format(API_URL + account
                + "&app_name=diary&platform=0", city, offset, count);
        mContext = context;
    }

    @Override
    public void run() {
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, Diary.TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, Diary.TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, false);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            CookieStore cookieStore = DefaultCookieStore.getSingleStore(
                    mContext, Diary.getVersionName(mContext), "diary");
            httpClient.setCookieStore(cookieStore);

            HttpGet httpRequest = new HttpGet(mURL);

            HttpResponse httpResp = httpClient.execute(httpRequest);
            final String result = 
                    EntityUtils.toString(httpResp.getEntity(), "UTF-8");

            Bundle bundle = new Bundle();
            bundle.putString("data", result);
            // The city is echoed back so the handler can match the reply to the city that was
            // requested.
            bundle.putString("city", mCity);
            Message msg = new Message();
            msg.setData(bundle);
            mHandler.sendMessage(msg);

        } catch (Exception e) {
            mHandler.sendEmptyMessage(Diary.HANDLER_ERROR);
        }

    }

}
