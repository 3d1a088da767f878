/*
 * Builds the "more" tab: a fixed list of entries (settings, feedback, update check, about) and a
 * second list of other apps whose rows come from a local SQLite table. Each init inflates the
 * layout, makes sure the table exists, wires the fixed list, and then lookForUpdate either shows
 * the cached app rows or first fetches fresh ones through GetMoreAppThread. That reply reaches
 * mAppHandler, is written to the table on a worker thread, and is then rendered by addMoreApp on
 * the UI thread. The update check fetches version info on a worker thread, compares it with the
 * installed version, and offers to open the store page or, if that fails, starts an UpdateThread
 * that reports back through updateFinish.
 */
package com.draratia.android.diary.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.ui.layout.ShowListLinearLayout;
import com.draratia.android.common.util.ManifestData;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.ToolUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.PreferenceUtils;
import com.draratia.android.diary.R;
import com.draratia.android.diary.activity.About;
import com.draratia.android.diary.activity.Feedback;
import com.draratia.android.diary.activity.Main;
import com.draratia.android.diary.activity.RecommendListActivity;
import com.draratia.android.diary.activity.Setting;
import com.draratia.android.diary.thread.GetMoreAppThread;
import com.draratia.android.diary.thread.UpdateThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements UpdateThread.UpdateListener so that an UpdateThread started from the update dialog
 * can report its outcome back to this view.
 */
public class MoreView extends LinearLayout implements UpdateThread.UpdateListener {
    /**
     * JSON keys read from the update-check reply: the newest version name and its change notes.
     */
    private static final String LAST_VERSION = "last_version";
    private static final String KEY_WHATS_NEW = "whats_new";
    /**
     * Shown while an update is being applied; it is dismissed right after the store intent starts,
     * or by updateFinish when UpdateThread takes over.
     */
    private AlertDialog progressDialog;
    /**
     * Raw change notes from the last update reply, still holding literal backslash-n sequences.
     */
    private String mUpdateInfo;
    private Context mContext = null;
    /**
     * Non-cancelable "checking" dialog, dismissed as the first step of the reply handler in
     * updateCheck.
     */
    private AlertDialog checkUpdateDialog;
    /**
     * Used both as the database file name and as the name of its single table.
     */
    private final String DATABASE_NAME = "moreapp";
    /**
     * Preference key holding the time in milliseconds at which the app list was last marked for
     * refetch.
     */
    private final String KEY_LAST_CHECK = "last_check_moreapp";
    /**
     * Holds the fixed entries; the app list lives in a separate layout found in addMoreApp.
     */
    ShowListLinearLayout moreLinearLayout;

    public MoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public MoreView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    /**
     * Shared by both constructors and refresh, so each call rebuilds the whole view from scratch.
     */
    private void init() {
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A refresh runs init again, so the layout replaces the one inflated before.
        removeAllViews();
        inflater.inflate(R.layout.more, this);
        // Opening with createTable true makes sure the table exists before lookForUpdate and the
        // other readers query it; the handle is needed for nothing else, so it is closed at once.
        SQLiteDatabase db = getDatabase(true);
        db.close();
        moreLinearLayout = (ShowListLinearLayout)this
                .findViewById(R.id.more_layout);
        // The side arrow is shown for these fixed entries but turned off for the app rows in
        // addMoreApp.
        moreLinearLayout.setShowSideGoPic(true);
        setLayoutBgPic(moreLinearLayout);
        // The switch below treats the clicked view's id as the row's index in genSource's list, so
        // 1 is the feedback row and 2 the update row that genSource can highlight.
        moreLinearLayout.setListDataAndEvent(genSource(), new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case 0:
                    mContext.startActivity(new Intent(mContext, Setting.class));
                    break;
                case 1:
                    mContext.startActivity(new Intent(mContext, Feedback.class));
                    // 下次进入程序时是否还提示反馈有新消息
                    PreferenceUtils.setNewFeedbackStatus(mContext, false);
                    // 消除活动提示状态改变事件
                    PreferenceUtils.reduceShowWeekPromptNum(mContext);
                    // The tab badge is cleared only when no prompts remain, so another pending
                    // prompt keeps it. The cast requires the hosting context to be a Main
                    // activity.
                    if (PreferenceUtils.getShowWeekPromptNum(mContext) <= 0) {
                        ((Main) mContext).setTabMessage(Diary.MORE_VIEW_POSITION, "");
                    }
                    break;
                case 2:// 检查更新
                    // 下次进入程序时是否还提示检测到有新版本
                    PreferenceUtils.setNewVersion(mContext, false);
                    // 消除活动提示状态改变事件
                    PreferenceUtils.reduceShowWeekPromptNum(mContext);
                    if (PreferenceUtils.getShowWeekPromptNum(mContext) <= 0) {
                        ((Main) mContext).setTabMessage(Diary.MORE_VIEW_POSITION, "");
                    }

                    // The new-version flag is cleared before the check runs, so the row is no
                    // longer highlighted on the next rebuild even if the check finds an update.
                    updateCheck();
                    break;
                case 3:
                    mContext.startActivity(new Intent(mContext, About.class));
                    break;
                }
            }
        });
        // Runs on every init, after the fixed list is wired, so a refresh may also trigger a
        // refetch.
        lookForUpdate();
    }

    /**
     * For two channel values from the manifest, the app list is neither fetched nor shown.
     * Otherwise it fetches when the table is empty or the last recorded check is over two days
     * old, and shows the cached rows in every other case.
     */
    private void lookForUpdate() {
        String market = ManifestData.getString(mContext, "UMENG_CHANNEL");
        if (market.equalsIgnoreCase("moto")
                || market.equalsIgnoreCase("huawei")) {
            return;
        }

        SQLiteDatabase db = getDatabase(false);
        Cursor c_app = db.query(DATABASE_NAME, null, null, null, null, null,
                null, null);
        // An empty table always triggers a fetch, and that path leaves KEY_LAST_CHECK unchanged.
        boolean needFetch = c_app.getCount() == 0;
        c_app.close();
        db.close();
        if (!needFetch) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            long lastCheck = prefs.getLong(KEY_LAST_CHECK, 0);
            long currentTime = System.currentTimeMillis();
            // 172800000 ms is 48 × 3,600,000, that is 48 hours. A list last checked 49 hours ago
            // is refetched, and the timestamp is set to now before the fetch starts, so the next
            // attempt waits another 48 hours whatever the fetch's outcome.
            if (currentTime - lastCheck > 172800000) {
                prefs.edit().putLong(KEY_LAST_CHECK, currentTime).commit();
                needFetch = true;
            }
        }
        if (needFetch) {
            // On this path addMoreApp runs later, from mAppHandler's finally block, once the
            // response has been stored.
            new GetMoreAppThread(mAppHandler).start();
        } else {
            addMoreApp();
        }
    }
    
    /**
     * Applies the head, center and end row backgrounds plus the arrow drawable; both lists use the
     * same set.
     */
    private void setLayoutBgPic(ShowListLinearLayout layout) {
        layout.setListBackgroundPicture(R.drawable.head_linearlayout_background,
                R.drawable.center_linearlayout_background,
                R.drawable.end_linearlayout_background, R.drawable.side_go);
    }

    /**
     * Makes one map per string in more_setting_array. Index 1 gets "name_bright" and "name_detail"
     * when there is a new feedback reply, and index 2 when a new version is known, so the array's
     * order must match the click switch in initView.
     */
    private List<Map<String, Object>> genSource() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        String[] names = mContext.getResources().getStringArray(
                R.array.more_setting_array);
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", names[i]);
            if(i==1){
                if(PreferenceUtils.hasNewFeedback(mContext)){
                    map.put("name_bright", "true");
                    map.put("name_detail", mContext
                            .getString(R.string.label_has_new_reply));
                }
            }
            if(i==2){
                if(PreferenceUtils.hasNewVersion(mContext)){
                    map.put("name_bright", "true");
                    map.put("name_detail", mContext
                            .getString(R.string.update_tip));
                }
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Makes one map per table row, in the query's order, holding the display name and icon bytes.
     * When the locale's country is CN and the manifest flag is "on", it appends a recommend entry
     * with a null image, which the click handler in addMoreApp detects.
     */
    private List<Map<String, Object>> genMoreAppSource() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        SQLiteDatabase db = getDatabase(false);
        Cursor c_app = db.query(DATABASE_NAME, null, null, null, null, null,
                null);
        int nameIndex = c_app.getColumnIndex("verbose_name");
        int imageIndex = c_app.getColumnIndex("icon");
        // The loop runs by row count and moves the cursor once per pass, starting from before the
        // first row.
        for (int i = 0; i < c_app.getCount(); i++) {
            c_app.moveToNext();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", c_app.getString(nameIndex));
            map.put("head_image", c_app.getBlob(imageIndex));
            result.add(map);
        }
        String source = ManifestData.getString(mContext, "UMENG_EXCHANGE");
        boolean isChina = mContext.getResources().getConfiguration().locale
                .getCountry().equals("CN");

        // The null check keeps a missing manifest value from reaching equalsIgnoreCase.
        if (isChina && source != null && source.equalsIgnoreCase("on")) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", mContext.getString(R.string.more_recommend_app));
            map.put("head_image", null);
            result.add(map);
        }
        c_app.close();
        db.close();
        return result;
    }

    /**
     * Builds the app list only when the table has rows; otherwise its header text and layout stay
     * as inflated. This query only supplies the count, and genMoreAppSource reads the rows again.
     */
    private void addMoreApp() {
        SQLiteDatabase db = getDatabase(false);
        Cursor c_app = db.query(DATABASE_NAME, null, null, null, null, null,
                null);
        if (c_app.getCount() > 0) {
            TextView moreAPPTitle=(TextView)findViewById(R.id.more_list_moreapp_prompt);
            moreAPPTitle.setText(getResources().getString(R.string.more_apps));
            final ShowListLinearLayout moreAppLinearLayout = (ShowListLinearLayout) this
                    .findViewById(R.id.more_app_layout);
            moreAppLinearLayout.setShowSideGoPic(false);
            setLayoutBgPic(moreAppLinearLayout);
            final List<Map<String, Object>> sourceList = genMoreAppSource();
            moreAppLinearLayout.setListDataAndEvent(sourceList, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The clicked id is treated as a row index. The query below uses the same
                    // default order as genMoreAppSource, so index i maps to the same row in both.
                    int id = v.getId();
                    SQLiteDatabase db = getDatabase(false);
                    Cursor cursor = db.query(DATABASE_NAME, new String[] {
                            "packname", "url" }, null, null, null, null, null);
                    // The extra last entry opens the recommended-apps list
                    if ((id == cursor.getCount()) && (sourceList.get(sourceList.size()-1).get("name").toString().equals(mContext.getString(R.string.more_recommend_app)))) {
                        mContext.startActivity(new Intent(mContext,
                                RecommendListActivity.class));
                    } else {
                        String packName = null;
                        String url = null;
                        // Moves id + 1 times from before the first row to the row at index id. For
                        // example, id 2 makes three moves and lands on the third row.
                        for (int i = 0; i <= id; i++) {
                            cursor.moveToNext();
                        }
                        packName = cursor.getString(0);
                        url = cursor.getString(1);
                        // The row's package name and url are handed to ToolUtils.runApplication.
                        ToolUtils.runApplication(mContext, packName, url);
                    }
                    cursor.close();
                    db.close();
                }
            });
        }
        c_app.close();
        db.close();
    }

    /**
     * Reads the whole response into memory in 50 KB chunks with a 5 s connect timeout. Any
     * exception reaches the caller, which substitutes its own icon bytes.
     */
    private byte[] downLoadImage(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            InputStream inStream = conn.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[50 * 1024];
            int len = 0;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inStream.close();
            return outStream.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The caller owns the returned handle and must close it. With createTable set, it tries CREATE
     * TABLE and swallows the error raised when the table already exists.
     */
    private SQLiteDatabase getDatabase(boolean createTable) {
        SQLiteDatabase db = mContext
                .openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        if (createTable) {
            try {
                db.execSQL("CREATE TABLE "
                        + DATABASE_NAME
                        + " (name VARCHAR,verbose_name VARCHAR,intro TEXT,last_version VARCHAR,icon BLOB,url VARCHAR,packname VARCHAR,market VARCHAR);");
            } catch (Exception e) {
                // table already exists
            }
        }
        return db;
    }

    /**
     * Created during view construction, so handleMessage runs on the UI thread; it takes the JSON
     * string from the "data" bundle entry and moves all parsing, downloads and writes to a new
     * thread.
     */
    private final Handler mAppHandler = new Handler() {
        public void handleMessage(Message msg) {
            final String jsonStr = msg.getData().getString("data");
            // The rows and their icons are fetched and stored off the UI thread, one reply at a
            // time; the list is then shown on the UI thread.
            new Thread() {
                public void run() {
                    // Locking on the view keeps two replies from rewriting the table at the same
                    // time.
                    synchronized (MoreView.this) {
                        SQLiteDatabase db = getDatabase(false);
                        // Until the transaction ends, the list on screen still reads the old rows.
                        db.beginTransactionNonExclusive();
                        try {
                            // Expects an object whose "message" is "success" and whose "data"
                            // array holds one object per app.
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            if (jsonObject != null) {
                                String message = jsonObject.getString("message");
                                if (message.equals("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    int length = jsonArray.length();
                                    // Old rows are deleted only when the new list is non-empty, so
                                    // an empty reply keeps the cached rows.
                                    if (length > 0) {
                                        db.delete(DATABASE_NAME, null, null);
                                    }
                                    for (int i = 0; i < length; i++) {
                                        ContentValues value = new ContentValues();
                                        JSONObject obj = jsonArray.getJSONObject(i);
                                        Object name = obj.get("name");
                                        if (name != null) {
                                            value.put("name", name.toString());
                                        }
                                        Object verbose_name = obj.get("verbose_name");
                                        if (verbose_name != null) {
                                            value.put("verbose_name",
                                                    verbose_name.toString());
                                        }
                                        Object intro = obj.get("intro");
                                        if (intro != null) {
                                            value.put("intro", intro.toString());
                                        }
                                        Object last_version = obj.get("last_version");
                                        if (last_version != null) {
                                            value.put("last_version",
                                                    last_version.toString());
                                        }
                                        // The icon value is a URL; each icon is downloaded
                                        // synchronously while the transaction is open, one row at
                                        // a time.
                                        Object icon = obj.get("icon");
                                        if (icon != null) {
                                            byte[] iconValue;
                                            try {
                                                iconValue = downLoadImage(icon.toString());
                                            } catch (Exception e) {
                                                iconValue = "".getBytes();
                                            }
                                            value.put("icon", iconValue);
                                        }
                                        Object url = obj.get("url");
                                        if (url != null) {
                                            value.put("url", url.toString());
                                        }
                                        Object market = obj.get("market");
                                        if (market != null) {
                                            value.put("market", market.toString());
                                        }
                                        // The reply's "package" key is stored in the packname
                                        // column, which the click handler reads.
                                        Object packname = obj.get("package");
                                        if (packname != null) {
                                            value.put("packname", packname.toString());
                                        }
                                        db.insert(DATABASE_NAME, null, value);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // do nothing
                        } finally {
                            // The finally block always posts addMoreApp to the UI thread, so the
                            // list is redrawn from whatever the table holds afterwards.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();
                            post(new Runnable() {
                                public void run() {
                                    addMoreApp();
                                }
                            });
                        }
                    }
                }
            }.start();
        }
    };

    /**
     * UpdateThread calls this on its own thread, so the dialog and toast are handled on the UI
     * thread.
     */
    @Override
    public void updateFinish(final boolean result) {
        post(new Runnable() {
            @Override
            public void run() {
                // progressDialog is null when no update was ever started from this view.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                StringUtils.e("Main", "" + result);
                // Success shows nothing; only a failure raises a toast.
                if (!result) {
                    Toast.makeText(mContext, getResources().getString(R.string.update_fail), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fetching runs on a new thread, and its result is posted to a Handler created here on the
     * calling thread.
     */
    private void updateCheck() {
        // Without a network, only an information dialog is shown and nothing is fetched.
        if (!UIUtils.isNetworkAvailable(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.info_network_unavailable)
                    .setPositiveButton(R.string.confirm,
                            null).show();
        } else {
            checkUpdateDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.tip).setMessage(R.string.checking_update)
                    .setCancelable(false).show();
            // 正在检查更新对话框隐藏之后打开更新信息对话框的Handler
            final Handler handler = new Handler() {
                // The checking dialog is dismissed first, so it goes away both when parsing
                // succeeds and when the catch below shows the failure toast.
                public void handleMessage(Message msg) {
                    checkUpdateDialog.dismiss();
                    String jsonStr = msg.getData().getString("data");
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        if (jsonObject != null) {

                            String newVersion = jsonObject
                                    .getString(LAST_VERSION);
                            // When versionCompare returns true for the reply's version against the
                            // installed version name, the change notes are offered; otherwise a
                            // no-update dialog is shown.
                            if (UpdateThread.versionCompare(newVersion,
                                    Diary.getVersionName(mContext))) {                               
                                mUpdateInfo = jsonObject
                                        .getString(KEY_WHATS_NEW);
                                // Turns literal "\n" sequences into line breaks. For example,
                                // "a\\nb" splits into "a" and "b", giving "a", newline, "b".
                                String[] strs = mUpdateInfo.split("\\\\n", -1);
                                // The -1 limit keeps trailing empty pieces, so notes ending in a
                                // literal "\n" end with a real newline.
                                final int strsLen = strs.length;
                                StringBuilder whatsNew = new StringBuilder();
                                // split always returns at least one element, so after all pieces
                                // but the last are joined with newlines, the final piece can be
                                // appended directly.
                                for (int i = 0; i < strsLen - 1; i++) {
                                    whatsNew.append(strs[i]).append("\n");
                                }
                                whatsNew.append(strs[strsLen - 1]);

                                new AlertDialog.Builder(mContext)
                                        .setTitle(R.string.update_info)
                                        .setMessage(" " + whatsNew.toString())
                                        .setPositiveButton(
                                                R.string.label_update,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {
                                                        // 如果是intent启动失败就启动UpdateThread更新
                                                        View view = LayoutInflater
                                                                .from(mContext)
                                                                .inflate(
                                                                        R.layout.progress_content,
                                                                        null);
                                                        TextView content = (TextView) view
                                                                .findViewById(R.id.progressdialog_content_text);
                                                        content.setText(R.string.info_updating);
                                                        // The progress dialog is shown before the store
                                                        // intent is tried; it stays open only if
                                                        // UpdateThread has to take over.
                                                        progressDialog = new AlertDialog.Builder(
                                                                mContext)
                                                                .setView(view)
                                                                .setCancelable(
                                                                        false)
                                                                .show();
                                                        try {
                                                            Uri uri = Uri
                                                                    .parse(mContext
                                                                            .getString(R.string.market_url_diary));
                                                            Intent intent = new Intent(
                                                                    Intent.ACTION_VIEW,
                                                                    uri);
                                                            mContext
                                                                    .startActivity(intent);
                                                            progressDialog
                                                                    .dismiss();
                                                        } catch (Exception e) {
                                                            // If starting the store activity throws, for example
                                                            // when nothing can handle the URI, UpdateThread runs
                                                            // with this view as its listener, and updateFinish
                                                            // later dismisses the progress dialog.
                                                            new UpdateThread(
                                                                    MoreView.this,
                                                                    mContext,
                                                                    true).start();
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(R.string.label_cancel,
                                                null).show();
                            } else {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(R.string.tip)
                                        .setMessage(R.string.no_update_version)
                                        .setPositiveButton(R.string.confirm,
                                                null)
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(mContext, getResources().getString(R.string.update_fail), Toast.LENGTH_LONG).show();
                    }
                }
            };
            // getWhatsNew runs on this worker thread and delivers its reply to the handler above,
            // which runs on the thread that called updateCheck.
            new Thread() {
                public void run() {
                    UpdateThread.getWhatsNew(handler);
                }
            }.start();
        }
    }

    /**
     * Rebuilds the whole view, which rereads the highlight flags and may refetch the app list.
     */
    public void refresh() {
        init();
    }
}
