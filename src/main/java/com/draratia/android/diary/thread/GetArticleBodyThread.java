/*
 * Background thread that downloads one article's detail JSON and saves it into the local article
 * table, with no callback to a handler. run passes the raw text returned by downContent to
 * parseContentJsonAndStore. That method checks that message is "success", pulls the fields out of
 * data and calls storeToDB. storeToDB updates the row if the id is already stored and inserts a
 * new row otherwise; in both cases it sets unread to Diary.UNREAD_ITEM. Download failures are
 * dropped silently, while parse and store failures show a long error toast.
 */
package com.draratia.android.diary.thread;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratia.android.common.util.UIUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetArticleBodyThread extends Thread {

    private static final String DATABASE_NAME = "diary";
    private static final String DATABASE_TABLE = "article";

    private static final String API_URL = "http://api.diaryhub.example/diary/1/detail?id=%d";
    private Context mContext;
    private final String mURL;

    public GetArticleBodyThread(int id, Context context) {
        mContext = context;
        mURL = String.format(API_URL, id);
        // Names the thread so it can be told apart in stack traces and thread lists.
        setName("GetArticleBodyThread");
    }

    private String downContent() throws Exception {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, Diary.TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, Diary.TIMEOUT);
        HttpClientParams.setRedirecting(httpParams, false);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        HttpGet httpRequest = new HttpGet(mURL);
        HttpResponse httpResp = httpClient.execute(httpRequest);

        return EntityUtils.toString(httpResp.getEntity(), "UTF-8");
    }

    /**
     * author and addresses are optional, and a missing key leaves them empty. A missing id, title,
     * body, url, site_url or date throws, and nothing is stored.
     */
    private void parseContentJsonAndStore(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject == null) {
                UIUtils.displayLongTimeToast(mContext, R.string.error_load);
                return;
            }
            // A reply whose message is anything other than "success" is dropped without a toast,
            // but a missing message key throws and does show the toast.
            if (!jsonObject.getString("message").equals("success")) {
                return;
            }
            JSONObject object = jsonObject.getJSONObject("data");
            int article_id = object.getInt("id");
            String author = "";
            try {
                author = object.getString("author");
            } catch (Exception e) {
            }

            String address = "";
            try {
                JSONArray addresses = object.getJSONArray("addresses");
                StringBuffer sb = new StringBuffer();
                // Each address is followed by one space, so the entries "a" and "b" become "a b "
                // with a trailing space.
                for (int m = 0; m < addresses.length(); m++) {
                    JSONObject addressObject = addresses.getJSONObject(m);
                    sb.append(addressObject.getString("address") + " ");
                }
                address = sb.toString();
            } catch (Exception e) {
            }

            String title = object.getString("title");
            String body = object.getString("body");
            String url = object.getString("url");
            String siteUrl = object.getString("site_url");
            String date = object.getString("date");
            storeToDB(article_id, title, address, author, date, body, url,
                    siteUrl);

        } catch (Exception e) {
            UIUtils.displayLongTimeToast(mContext, R.string.error_load);
        }
    }

    private boolean storeToDB(int article_id, String title, String address,
            String author, String date, String body, String url, String siteUrl) {

        String[] id = { Integer.toString(article_id) };
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            cursor = db.query(DATABASE_TABLE, null, "id=?", id, null, null, null);
            // An existing row keeps its title, addresses and date. Only author, body, url,
            // site_url and unread are overwritten, which also marks the row as unread again.
            if (cursor.getCount() > 0) {

                ContentValues cv = new ContentValues();
                cv.put("author", author);
                cv.put("body", body);
                cv.put("url", url);
                cv.put("unread", Diary.UNREAD_ITEM);
                cv.put("site_url", siteUrl);
                db.update(DATABASE_TABLE, cv, "id=?", id);
            } else {
                ContentValues insertCv = new ContentValues();
                insertCv.put("id", article_id);
                insertCv.put("title", title);
                insertCv.put("addresses", address);
                insertCv.put("author", author);
                insertCv.put("date", date);
                insertCv.put("body", body);
                insertCv.put("url", url);
                insertCv.put("unread", Diary.UNREAD_ITEM);
                // New rows start unread and not favourited. Columns not set here, such as dig and
                // digest, stay null.
                insertCv.put("favorite", 0);
                insertCv.put("site_url", siteUrl);
                db.insert(DATABASE_TABLE, null, insertCv);
            }

        } finally {
            cursor.close();
            db.close();
        }

        return false;
    }

    @Override
    public void run() {
        try {
            // Exceptions from the download are swallowed here, so a network failure leaves the
            // table unchanged and shows nothing.
            parseContentJsonAndStore(downContent());
        } catch (Exception e) {
        }
    }
}
