/*
 * Shows a paged list of recent articles for the chosen city and, on Wi-Fi with the backup setting
 * on, stores each listed article's full body in the local "diary" SQLite database. Pages flow from
 * update through getLatestDiary to an ArticleThread, whose reply reaches mHandler; mHandler
 * appends rows to the adapter, queues their ids in mNeedLoadIdList and may start
 * startBackupLoading. Each body download runs in a DetailThread whose reply reaches saveHandler,
 * which stores it with insertDetail and calls startBackupLoading again, so bodies arrive one at a
 * time. The flags mIsLoading, has_more, limit_reset, init and mIsBackupLoading are shared by the
 * listeners and both handlers and decide whether another page or body chain may start.
 */
package com.draratia.android.diary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.lib.AppAlert;
import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.PreferenceUtils;
import com.draratia.android.diary.R;
import com.draratia.android.diary.activity.Detail;
import com.draratia.android.diary.activity.Feedback;
import com.draratia.android.diary.adapter.ArticleAdapter;
import com.draratia.android.diary.common.LoadItemIdManager;
import com.draratia.android.diary.thread.ArticleThread;
import com.draratia.android.diary.thread.DetailThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentView extends LinearLayout {

    /**
     * True while a body download chain runs; mHandler starts a new chain only while this is false,
     * and the chain sets it false when it ends or is stopped.
     */
    private boolean mIsBackupLoading = false;
    private Context mContext = null;
    /**
     * The "diary_setting" preferences, read for the current city and the auto-load setting; it
     * must be set before the first update because getLatestDiary reads the city from it.
     */
    private SharedPreferences share;
    private ListView recent_list;
    private ProgressBar recent_progress;
    private ProgressBar refresh_progress;
    private ArticleAdapter recent_adapter;
    ImageButton recent_refresh;
    /**
     * True for fresh loads (construction, refresh button, city change) and false for next pages;
     * while true, mHandler calls setLimit(MORE_ARTICLE_COUNT) on the adapter for each article it
     * receives.
     */
    private boolean limit_reset = false;
    /**
     * Blocks a second next-page request while one is in flight; the scroll and click paths set it,
     * and only mHandler's finally block clears it. The refresh button path neither checks nor sets
     * it.
     */
    private boolean mIsLoading = false;
    /**
     * Cleared by a page shorter than MORE_ARTICLE_COUNT; while false, update ignores every request
     * with a nonzero offset.
     */
    private boolean has_more = true;
    /**
     * Ids from received pages that still wait for a body download. mHandler appends to it even
     * while a chain runs, and startBackupLoading rescans it from the start on each call.
     */
    private ArrayList<Integer> mNeedLoadIdList = new ArrayList<Integer>();
    private static final int mFeedbackTime = 5;
    private static final String FEEDBACKTIME = "feedback";
    private static final String FEEDBACKTIMEVALUE = "feedbackvalue";
    /**
     * Kept scrolled down by mScrollY pixels, both at construction and after every page reply.
     */
    private View mRefreshLayout;
    /**
     * True until the first page reply or the first scroll-triggered load; while true, update shows
     * recent_progress and mHandler hides it.
     */
    private boolean init = true;
    /**
     * Number of DetailThreads started in the current chain; a nonzero value lets the finish toast
     * show, after which it is reset to 0.
     */
    int mBackupDownCounter = 0;
    private static final int mScrollY = 40;
    float delY;
    float preY;
    /**
     * The last totalItemCount seen in onScroll, which includes the load-more row; the click
     * listener uses it to spot the last row and to compute offsets.
     */
    private int currentTotalListNumber;

    /**
     * mContext is stored before init runs, because init inflates the layout and reads preferences
     * through it.
     */
    public RecentView(Context context) {
        super(context);
        this.mContext = context;

        init();
    }

    public RecentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        init();
    }

    /**
     * Opens the city dialog only while PreferenceUtils reports that the app has not launched
     * before; it does not record the launch itself.
     */
    private void firstLaunchAction() {
        if (!PreferenceUtils.checkAppAlreadyLaunch(mContext)) {
            showChooseCityList(mContext);
        }
    }

    /**
     * 判断当前网络是否为Wifi方式
     */
    private boolean getBackupLoadDetail() {

        // Returns true only when "set_backup_detail_load" (default true) is on and the active
        // network exists, is available and is Wi-Fi; for example, with the setting on but only
        // mobile data, the result is false.
        boolean backup = true;

        SharedPreferences preferences = mContext.getSharedPreferences("diary_setting", Context.MODE_PRIVATE);
        boolean autoLoad = preferences.getBoolean("set_backup_detail_load", true);
        if (!autoLoad) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            int type = activeNetInfo.getType();

            // Any type other than Wi-Fi turns backup off.
            if (ConnectivityManager.TYPE_WIFI == type) {
                // 当前网络为Wifi

            } else {
                backup = false;
            }

        } else {
            backup = false;
        }
        return backup;
    }

    /**
     * Inflates the layout into this view, wires the list, title, refresh and city controls,
     * updates the feedback counter, offers the first-launch city dialog and then requests the
     * first page at offset 0 with limit_reset set.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recent, this);

        share = mContext.getSharedPreferences("diary_setting", Context.MODE_PRIVATE);

        recent_list = (ListView) findViewById(R.id.recent_list);
        recent_progress = (ProgressBar) findViewById(R.id.recent_progress);
        refresh_progress = (ProgressBar) findViewById(R.id.recent_refresh_progressbar);

        recent_adapter = new ArticleAdapter(mContext);

        recent_list.setAdapter(recent_adapter);

        mRefreshLayout = findViewById(R.id.recent_refresh_layout);
        mRefreshLayout.scrollTo(0, mScrollY);

        recent_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long rowId) {
                // A click is refused with a toast only when the article is unread, there is no
                // network and no body is stored; read articles, and unread ones with a stored
                // body, still open offline.
                boolean read = recent_adapter.isRead(index);
                int id = recent_adapter.getId(index);
                if (!read && !UIUtils.isNetworkAvailable(mContext) && !isHasBodyDetail(id)) {
                    UIUtils.displayLongTimeToast(mContext, R.string.info_network_unavailable);
                } else {
                    // The row is marked read and redrawn before Detail opens, so the list already
                    // shows it as read on return.
                    if (!read) {
                        recent_adapter.read(index);
                        recent_adapter.notifyDataSetChanged();
                    }
                    // Only positive ids open Detail; a row with id 0 or below still gets the read
                    // handling and the load-more check below.
                    if (id > 0) {
                        Intent i = new Intent(mContext, Detail.class);
                        i.putExtra("id", id);
                        i.putExtra("navigator", true);
                        // Passes the article count without the load-more row, so for 21 rows
                        // Detail receives 20.
                        i.putExtra("currentTotalListNum", currentTotalListNumber - 1);
                        i.putExtra("recentview", 1);
                        ((Activity) mContext).startActivityForResult(i, Diary.DETAIL_REQUEST_CODE);
                    }
                    // Clicking the last row also requests the next page, starting after the
                    // articles shown (the rows less the load-more row), unless a load is already
                    // running.
                    if (index + 1 == currentTotalListNumber && !mIsLoading) {
                        limit_reset = false;
                        mIsLoading = true;
                        recent_adapter.setIsLoading(true);
                        recent_adapter.notifyDataSetChanged();
                        update(currentTotalListNumber - 1);
                    }
                }
            }
        });

        // touching the title jumps back to the top of the list
        TextView title = (TextView) findViewById(R.id.recent_title);
        title.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the title's own touch handling
                // still runs.
                recent_list.setSelection(0);
                return false;
            }

        });

        recent_list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Saved for the click listener, which has no other access to the row count.
                currentTotalListNumber = totalItemCount;

                // With one row or fewer, such as an empty list or only the load-more row, reaching
                // the end fetches nothing.
                if (recent_adapter.getCount() <= 1) {
                } else {
                    // The end is reached when the last row is visible: first row 10 with 5 visible
                    // and 15 in total gives 10 + 5 = 15, so a page may load.
                    if (totalItemCount != firstVisibleItem + visibleItemCount) {
                    } else {
                        if (mIsLoading) {
                        } else {
                            // Clearing init here keeps the full-screen progress bar hidden for
                            // this and every later page.
                            init = false;
                            boolean autoLoad = Diary.getSettingAutoLoad(share);
                            // Without network a toast shows instead, each time onScroll reports
                            // the end while no load runs; limit_reset stays untouched in that
                            // case.
                            if (UIUtils.isNetworkAvailable(mContext)) {
                                limit_reset = false;
                                // With auto-load off, nothing is fetched here and the user loads
                                // more by clicking the last row.
                                if (autoLoad) {
                                    mIsLoading = true;
                                    recent_adapter.setIsLoading(true);
                                    recent_adapter.notifyDataSetChanged();
                                    // The offset skips the load-more row, so 21 rows request
                                    // articles from offset 20.
                                    update(totalItemCount - 1);
                                }
                            } else {
                                UIUtils.displayToast(mContext, R.string.info_network_unavailable);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        recent_refresh = (ImageButton) findViewById(R.id.recent_refresh);
        recent_refresh.setFocusable(false);
        recent_refresh.setScaleType(ImageView.ScaleType.CENTER);
        recent_refresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offset 0 makes update run even when has_more is false, and limit_reset makes
                // mHandler reapply the page limit.
                if (UIUtils.isNetworkAvailable(mContext)) {
                    limit_reset = true;
                    update(0);
                } else {
                    UIUtils.displayLongTimeToast(mContext, R.string.info_network_unavailable);
                }
            }
        });

        Button changeCityButton = (Button) findViewById(R.id.change_city_button);
        // The button label is the saved city, the same value getLatestDiary sends with each page
        // request.
        changeCityButton.setText(Diary.getSettingCity(share));
        changeCityButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showChooseCityList(mContext);
            }
        });
        // Feedback prompt counter, counting this construction. Constructions 1 to 4 only increment
        // it. The fifth finds 5, shows the dialog and stores 6, after which the counter never
        // changes.
        SharedPreferences pa = mContext.getSharedPreferences(FEEDBACKTIME, Context.MODE_PRIVATE);
        // An absent key reads as 1, so the very first construction counts as one.
        int feedbackTimeValue = pa.getInt(FEEDBACKTIMEVALUE, 1);
        if (mFeedbackTime == feedbackTimeValue) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.feed_back_info);
            builder.setTitle(R.string.tip);
            builder.setPositiveButton(R.string.feed_back_yes,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mContext.startActivity(new Intent(mContext, Feedback.class));
                        }
                    });
            builder.setNegativeButton(R.string.feed_back_no,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
            SharedPreferences.Editor e = pa.edit();
            e.putInt(FEEDBACKTIMEVALUE, feedbackTimeValue + 1);
            e.commit();
        } else if (feedbackTimeValue < mFeedbackTime) {
            SharedPreferences.Editor e = pa.edit();
            e.putInt(FEEDBACKTIMEVALUE, feedbackTimeValue + 1);
            e.commit();
        }

        // The city dialog is offered before the first page request; a choice then triggers its own
        // fresh load through refreshCityButton.
        firstLaunchAction();

        // The first page always runs, because offset 0 bypasses the has_more check.
        limit_reset = true;
        update(0);
    }

    /**
     * Writes one article body: if a row with this id exists, only author, body, url, unread and
     * site_url are replaced, keeping title, addresses, date and favorite; otherwise a full row is
     * inserted with favorite 0, and site_url only when non-empty. Both paths mark the row unread,
     * any exception is swallowed, and the database is always closed in finally.
     */
    private void insertDetail(int id, String title, String addresses, String author, String date, String body,
            String url, String site_url) {

        SQLiteDatabase db = mContext.openOrCreateDatabase("diary", Context.MODE_PRIVATE, null);
        try {
            Cursor c =
                    db.query("article", null, "id=?", new String[] {
                        "" + id
                    }, null, null, null);

            // A non-empty cursor means the article row already exists, for example one saved
            // earlier from a list page or a previous download.
            if (c != null && c.getCount() > 0) {

                ContentValues v = new ContentValues();
                v.put("author", author);
                v.put("body", body);
                v.put("url", url);
                v.put("unread", Diary.UNREAD_ITEM);
                v.put("site_url", site_url);

                db.update("article", v, "id=?", new String[] {
                    "" + id
                });
            } else {
                ContentValues v = new ContentValues();

                v.put("id", id);
                v.put("title", title);
                v.put("addresses", addresses);
                v.put("author", author);
                v.put("date", date);
                v.put("body", body);
                v.put("url", url);
                v.put("unread", Diary.UNREAD_ITEM);
                v.put("favorite", 0);
                if (site_url != null && site_url.length() > 0) {
                    v.put("site_url", site_url);
                }
                db.insert("article", null, v);
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {

        } finally {
            db.close();
        }
    }

    /**
     * Returns true only when a row with this id exists and its body is non-null and non-empty; a
     * missing row, an empty body or any exception gives false. Both the click listener and
     * startBackupLoading use it to decide whether a download is still needed.
     */
    private boolean isHasBodyDetail(int id) {
        SQLiteDatabase db = mContext.openOrCreateDatabase("diary", Context.MODE_PRIVATE, null);
        try {
            Cursor c =
                    db.query("article", new String[] {
                        "body"
                    }, "id=?", new String[] {
                        "" + id
                    }, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    if (c.getString(0) == null || c.getString(0).length() == 0) {
                        c.close();
                        db.close();
                        return false;
                    }
                    c.close();
                    db.close();
                    return true;
                } else {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        } catch (Exception e) {

        }
        db.close();
        return false;
    }

    private void showChooseCityList(final Context context) {
        // The city list is read again inside the click handler, and the chosen index is looked up
        // there.
        String[] cityArray = PreferenceUtils.getCityList(context);
        int cityArraySize = cityArray.length;
        CharSequence[] items = new CharSequence[cityArraySize];
        // Stays 0 when the saved city is not in the list, so the first city is preselected.
        int selectItem = 0;
        String currentSelectCity = Diary.getSettingCity(share);
        for (int i = 0; i < cityArraySize; i++) {
            items[i] = cityArray[i];
            if (currentSelectCity.equals(cityArray[i])) {
                selectItem = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_city);
        builder.setSingleChoiceItems(items, selectItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                SharedPreferences pa = context.getSharedPreferences("diary_setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = pa.edit();
                String[] cityArray = PreferenceUtils.getCityList(context);
                // The new city is committed before refreshCityButton runs, because the reload
                // reads the city from preferences.
                e.putString("diary_set_city", cityArray[item]);
                e.commit();

                refreshCityButton();
                // The analytics event is logged only while the first launch has not yet been
                // recorded.
                if (!PreferenceUtils.checkAppAlreadyLaunch(mContext)) {
                    MobClickCombiner.onEvent(mContext, "firstselectcity", cityArray[item]);
                }
            }
        });
        builder.show();

    }

    /**
     * Receives one article detail from DetailThread. Every outcome (stored, non-success message or
     * parse failure) calls startBackupLoading again while backup loading is still allowed, so the
     * chain moves on to the next id instead of stalling; once it is not allowed, the chain ends.
     */
    final Handler saveHandler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // The reply body arrives under the "data" key as a JSON string; a failure to parse it
            // goes to the outer catch, which continues the chain.
            String response = data.getString("data");

            try {
                JSONObject jso = new JSONObject(response);
                if (jso == null) {

                    if (getBackupLoadDetail()) {
                        startBackupLoading();
                    }
                    return;
                }

                // Any message other than "success" skips storing this article and moves on to the
                // next id.
                String message = jso.getString("message");
                if (!message.equals("success")) {
                    if (getBackupLoadDetail()) {
                        startBackupLoading();
                    }
                    return;
                }
                JSONObject dataList = jso.getJSONObject("data");

                // id, site_url, title, body, url and date are required: a missing one throws into
                // the outer catch, so the article is not stored, though the chain still continues.
                int id = dataList.getInt("id");
                // author is optional and stays an empty string when absent.
                String author = "";
                try {
                    author = dataList.getString("author");
                } catch (Exception E) {

                }
                String addresses = "";
                try {
                    JSONArray addressesJSONArray = dataList.getJSONArray("addresses");
                    StringBuffer addressesBuffer = new StringBuffer();
                    for (int i = 0; i < addressesJSONArray.length(); i++) {
                        JSONObject addressObject = addressesJSONArray.getJSONObject(i);
                        // Each address is followed by a space, so addresses "A" and "B" become "A
                        // B ", and a missing array leaves an empty string.
                        addressesBuffer.append(addressObject.getString("address") + " ");
                    }
                    addresses = addressesBuffer.toString();
                } catch (Exception E) {

                }
                String site_url = dataList.getString("site_url");
                String title = dataList.getString("title");
                String body = dataList.getString("body");
                String url = dataList.getString("url");
                String date = dataList.getString("date");

                // The body is saved before the chain continues, so the next scan by
                // isHasBodyDetail sees this id as done.
                insertDetail(id, title, addresses, author, date, body, url, site_url);
                if (getBackupLoadDetail()) {
                    startBackupLoading();
                }
            } catch (Exception e) {
                if (getBackupLoadDetail()) {
                    startBackupLoading();
                }
            } finally {
                // Without Wi-Fi or the setting the chain stops here, so it is released for a
                // later page to start again.
                if (!getBackupLoadDetail()) {
                    mNeedLoadIdList.clear();
                    LoadItemIdManager.getManager().removeIdAll();
                    mIsBackupLoading = false;
                }
            }

            return;
        }
    };

    /**
     * Walks the pending ids and starts a DetailThread only for the first one that has no stored
     * body and that addId accepts, then returns. saveHandler calls this again when that download
     * ends, so bodies download one at a time. When no id is left, the finish toast shows only if
     * at least one download started; then the list is cleared, all claimed ids are released and
     * mIsBackupLoading is cleared.
     */
    private void startBackupLoading() {
        // The size is read once; ids that mHandler appends later wait for the next call.
        int size = mNeedLoadIdList.size();
        for (int i = 0; i < size; i++) {
            int id = mNeedLoadIdList.get(i);
            // addId runs for each id scanned before the body check, including ids that already
            // have a body.
            boolean isEffective = LoadItemIdManager.getManager().addId(id);
            if (!isHasBodyDetail(id) && isEffective) {
                mBackupDownCounter++;
                // The started id stays in the list; the next call scans from the start again and
                // passes over it only if its body is now stored or addId refuses it.
                new DetailThread(saveHandler, id).start();
                return;
            }
        }

        // The finish toast also needs a network, and the counter resets only when the toast shows.
        if (NetworkUtils.isNetworkAvailable(mContext) && mBackupDownCounter > 0) {
            mBackupDownCounter = 0;
            Toast.makeText(mContext, mContext.getString(R.string.finish_back_load), Toast.LENGTH_LONG).show();
        }

        mNeedLoadIdList.clear();
        LoadItemIdManager.getManager().removeIdAll();
        mIsBackupLoading = false;
    }

    /**
     * Handles one page from ArticleThread. The finally block always resets mIsLoading, the
     * adapter's loading row and the refresh controls, even when parsing fails, so a bad response
     * never leaves later loads blocked.
     */
    private final Handler mHandler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {

            // The error toast shows but the handler still parses the bundle, and the finally block
            // still resets the loading state.
            if (msg.what == Diary.HANDLER_ERROR) {
                Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_LONG).show();
            }

            Bundle data = msg.getData();
            String response = data.getString("data");
            // The city sent with the request travels back in the message and is stored with each
            // row, so a reply for an older city keeps its own label.
            String city = data.getString("city");

            try {
                JSONObject jso = new JSONObject(response);
                AppAlert.checkData(jso);

                if (jso == null) {

                    return;
                }

                String message = jso.getString("message");
                if (!message.equals("success")) {

                    return;
                }
                JSONArray dataList = jso.getJSONArray("data");

                // MORE_ARTICLE_COUNT is the page size requested in update(). A shorter page clears
                // has_more, and update() then stops fetching until a full page sets it back.
                if (dataList.length() < Diary.MORE_ARTICLE_COUNT) {
                    has_more = false;
                    recent_adapter.setShowMore(false);
                } else {
                    has_more = true;
                    recent_adapter.setShowMore(true);
                }

                for (int i = 0; i < dataList.length(); i++) {
                    JSONObject article = dataList.getJSONObject(i);
                    // The id is kept as a string for the adapter and is parsed separately for the
                    // download queue.
                    String id = article.getString("id");
                    String title = article.getString("title");
                    String digest = article.getString("digest");
                    String date = article.getString("date");

                    String addresses = "";
                    try {
                        JSONArray addressesJSONArray = article.getJSONArray("addresses");
                        StringBuffer addressesBuffer = new StringBuffer();
                        for (int j = 0; j < addressesJSONArray.length(); j++) {
                            JSONObject addressObject = addressesJSONArray.getJSONObject(j);
                            addressesBuffer.append(addressObject.getString("address") + " ");
                        }
                        addresses = addressesBuffer.toString();
                    } catch (Exception E) {

                    }
                    // The check runs once per article, with the same value each time, so an empty
                    // page never calls setLimit.
                    if (limit_reset) {
                        recent_adapter.setLimit(Diary.MORE_ARTICLE_COUNT);
                    }

                    // for download body default
                    try {
                        // Ids that do not parse as integers are still shown but are never queued
                        // for a body download.
                        mNeedLoadIdList.add(Integer.parseInt(id));
                    } catch (Exception e) {

                    }
                    recent_adapter.add(id, title, digest, addresses, date, city);
                }

                // load recent detail body

                if (!mIsBackupLoading) {
                    if (getBackupLoadDetail()) {
                        mIsBackupLoading = true;
                        startBackupLoading();
                    }
                }

                // Rows are shown only after the whole page has parsed; an exception partway
                // through leaves the rows already added but not yet redrawn.
                recent_adapter.update();
                recent_adapter.notifyDataSetChanged();
            } catch (Exception e) {

            } finally {
                // Also after a failed or refused page, so the load-more row no longer says loading.
                recent_adapter.setIsLoading(false);
                recent_adapter.notifyDataSetChanged();
                // Only the first handled page hides the full-screen progress bar.
                if (init) {
                    recent_progress.setVisibility(View.GONE);
                    init = false;
                }
                // Swaps the spinner back for the refresh button that update hid.
                recent_refresh.setVisibility(View.VISIBLE);
                refresh_progress.setVisibility(View.GONE);
                mIsLoading = false;
                // Restores the refresh layout's offset and moves the list's content back to its
                // origin after each reply.
                mRefreshLayout.scrollTo(0, mScrollY);
                recent_list.scrollTo(0, 0);

                // Runs after every page reply, including failed ones, with the confirm and cancel
                // labels.
                AppAlert.actionAlerts(mContext, mContext.getString(R.string.confirm),
                        mContext.getString(R.string.cancel));
            }

            return;
        }
    };

    /**
     * A next page is requested only while has_more is set. offset is the number of items
     * already shown, and 0 means a fresh load, which always runs.
     */
    private void update(int offset) {
        if (has_more || offset == 0) {
            // The full-screen progress bar appears only before the first page; later loads show
            // just the small spinner in place of the refresh button.
            if (init) {
                recent_progress.setVisibility(View.VISIBLE);
            }
            recent_refresh.setVisibility(View.GONE);
            refresh_progress.setVisibility(View.VISIBLE);

            // Each request asks for MORE_ARTICLE_COUNT articles, the size mHandler compares
            // against to set has_more.
            getLatestDiary(Diary.MORE_ARTICLE_COUNT, offset);
        }
    }

    /**
     * Starts one ArticleThread for the saved city and reports to mHandler; it changes no flags or
     * controls, so callers that want the spinner and has_more handling go through update.
     */
    public void getLatestDiary(int limit, int offset) {
        new ArticleThread(mHandler, Diary.getSettingCity(share), offset, limit, mContext).start();
    }

    /**
     * Runs the adapter's update and redraw without any network request.
     */
    public void refresh() {
        recent_adapter.update();
        recent_adapter.notifyDataSetChanged();
    }

    /**
     * Relabels the button with the saved city and starts a fresh load from offset 0 with
     * limit_reset set, as the refresh button does when a network is available.
     */
    public void refreshCityButton() {
        Button changeCityButton = (Button) findViewById(R.id.change_city_button);
        changeCityButton.setText(Diary.getSettingCity(share));
        limit_reset = true;
        update(0);
    }
}
