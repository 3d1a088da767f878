/*
 * Background thread that downloads one page of recent articles for a city and inserts each article
 * that is not yet stored into the local article table, tagged with that city. run fetches the JSON
 * through getArticleJson and hands it to parseJson, which walks the data array and calls addToDB
 * for each article. It then reports to the handler with the "down_article_id" key set to "success"
 * or "fail". addToDB opens and closes its own connection for every article and first makes sure
 * the city and digest columns exist. Articles already present by id are left untouched, so
 * fetching a page again does not overwrite their local read or favourite state.
 */
package com.draratia.android.diary.thread;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class GetArticleIdThread extends Thread {
    private static final String DATABASE_NAME = "diary";
    private static final String DATABASE_TABLE = "article";

    private static final String API_URL = "http://api.diaryhub.example/diary/1/"
            + "recent?city=%s&offset=%d&count=%d";

    private final Context mContext;
    private final String mCity;
    private final String mURL;
    private final Handler mDownHandler;

    public GetArticleIdThread(Handler handler, Context context, String city,
                              int offset, int count) {
        mCity = city;
        // Unlike the request in ArticleThread, no uuid or app_name is added; the URL carries only
        // city, offset and count.
        mURL = String.format(API_URL, city, offset, count);
        mContext = context;
        mDownHandler = handler;
        setName("GetArticleIdThread");
    }

    private String getArticleJson() throws Exception {
        // 获取目录列表
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, Diary.TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, Diary.TIMEOUT);
        HttpClientParams.setRedirecting(httpParams, false);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpRequest = new HttpGet(mURL);
        HttpResponse httpResp = httpClient.execute(httpRequest);

        return EntityUtils
                .toString(httpResp.getEntity(), "UTF-8");
    }

    private void parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A reply whose message is not "success" leaves the table unchanged, but run still
            // reports success.
            if (jsonObject != null
                    && jsonObject.getString("message").equals("success")) {
                JSONArray articles = jsonObject.getJSONArray("data");
                int i = 0;
                for (; i < articles.length(); i++) {
                    JSONObject article = articles.getJSONObject(i);
                    // id, title, digest and date are required. A missing one throws out of the
                    // loop, so the articles after it in the page are skipped, while those before
                    // it stay stored.
                    String article_id = article.getString("id");

                    String title = article.getString("title");

                    String digest = article.getString("digest");

                    String date = article.getString("date");

                    JSONArray addresses = null;
                    String address = "";
                    try {
                        addresses = article.getJSONArray("addresses");
                        StringBuffer sb = new StringBuffer();
                        for (int m = 0; m < addresses.length(); m++) {
                            JSONObject addressObject = addresses.getJSONObject(m);
                            sb.append(addressObject.getString("address") + " ");
                        }
                        address = sb.toString();
                    } catch (Exception e) {
                        // A failure anywhere in the address list, even on a later entry, discards
                        // the partial text and stores an empty string.
                        address = "";
                    }

                    addToDB(article_id, title, digest, address, date, mCity);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Expects the table to exist already. The probes below only add columns, and a failed probe is
     * taken to mean the column is absent.
     */
    public void addToDB(String id_str, String title, String digest,
                        String addresses, String date, String city) {

        SQLiteDatabase db = mContext.openOrCreateDatabase(DATABASE_NAME,
                Context.MODE_PRIVATE, null);

        Cursor cursor = null;
        try {
            // add the city and digest columns to tables created by older versions
            try {
                // Selecting the column tests whether it exists: the query throws when the column
                // is missing, and the catch then runs the ALTER.
                db.query(DATABASE_TABLE, new String[] { "city" }, "", null,
                        null, null, "date DESC,id DESC", null).close();
            } catch (Exception e) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD city VARCHAR");
                ContentValues contentValues = new ContentValues();
                // The update has no where clause, so every row that was present before the column
                // was added gets this fixed city value.
                contentValues.put("city", "北京");
                db.update(DATABASE_TABLE, contentValues, null, null);
            }

            try {
                db.query(DATABASE_TABLE, new String[] { "digest" }, "",
                        null, null, null, "date DESC,id DESC", null).close();
            } catch (Exception e) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE
                        + " ADD digest TEXT");
                ContentValues contentValues = new ContentValues();
                contentValues.put("digest", "");
                db.update(DATABASE_TABLE, contentValues, null, null);
            }

            cursor = db.rawQuery("SELECT id FROM " + DATABASE_TABLE + " WHERE id=?",
                    new String[] { id_str });

            try {
                // moveToLast returns false only for an empty cursor, so the insert runs only when
                // no row has this id.
                if (!cursor.moveToLast()) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", id_str);
                    cv.put("unread", Diary.UNREAD_ITEM);
                    cv.put("title", title);
                    cv.put("digest", digest);
                    cv.put("addresses", addresses);
                    cv.put("date", date);
                    cv.put("city", city);

                    db.insert(DATABASE_TABLE, null, cv);
                }
            } catch (Exception e) {
            }
        } finally {
            cursor.close();
            db.close();
        }
    }

    @Override
    public void run() {
        // Thread.run does nothing here, because no Runnable was passed to the constructor.
        super.run();
        try {
            // parseJson swallows its own errors, so "fail" is sent only when the download throws.
            parseJson(getArticleJson());
            Bundle bundle = new Bundle();
            bundle.putString("down_article_id", "success");
            Message msg = new Message();
            msg.setData(bundle);
            mDownHandler.sendMessage(msg);
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("down_article_id", "fail");
            Message msg = new Message();
            msg.setData(bundle);
            mDownHandler.sendMessage(msg);

        }
    }

}
