/*
 * Backs a diary article list for the city chosen in settings by copying rows of the "article"
 * table into seven parallel lists, newest first and capped at mLimit rows. The constructor,
 * update() and read() all reload through refresh(), which first adds the city and digest columns
 * when a probe query on them fails. getView draws either an article row or, at the index one past
 * the last article when mShowMore is set, a "load more" row whose text follows isLoading. add()
 * only writes to the database, so the lists change after the next update() or read().
 */
package com.draratia.android.diary.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;
import com.draratia.android.diary.data.ArticleDBManager;

import java.util.ArrayList;

public class ArticleAdapter extends BaseAdapter {

    private static final String DATABASE_TABLE = "article";
    private Context mContext = null;
    private ArticleDBManager mArticleDBManager;
    private final SharedPreferences mShare;
    /**
     * Passed to refresh() as the SQL LIMIT, so it caps how many rows the lists hold; add() raises
     * it by one so the next reload can include the inserted row.
     */
    private int mLimit = Diary.MORE_ARTICLE_COUNT;    // 显示列表的最大容量
    /**
     * When true, getCount() reports one extra position, which getView renders as the load-more
     * row.
     */
    private boolean mShowMore = true;
    private boolean isLoading = false;

    // Article List 的各项数据在以下7个数组中一一对应
    private final ArrayList<Integer> idList = new ArrayList<Integer>();
    /**
     * A value above zero here is drawn as unread in getView, while isRead() compares it with
     * Diary.READED_ITEM.
     */
    private final ArrayList<Integer> unreadList = new ArrayList<Integer>();
    private final ArrayList<Integer> favoriteList = new ArrayList<Integer>();
    private final ArrayList<String> titleList = new ArrayList<String>();
    private final ArrayList<String> digestList = new ArrayList<String>();
    private final ArrayList<String> addressList = new ArrayList<String>();
    private final ArrayList<String> dateList = new ArrayList<String>();

    /**
     * Opens the database with getDatabase(true), loads up to Diary.MORE_ARTICLE_COUNT rows, then
     * closes it again.
     */
    public ArticleAdapter(Context context) {
        mContext = context;
        mShare = mContext.getSharedPreferences("diary_setting",
                Context.MODE_PRIVATE);
        mArticleDBManager = new ArticleDBManager(context);
        final SQLiteDatabase db = mArticleDBManager.getDatabase(true);
        refresh(db);
        db.close();
        // Shrinks the limit to the rows actually loaded: if MORE_ARTICLE_COUNT were 20 but the
        // city has 7 articles, mLimit becomes 7, and a later add() raises it to 8.
        mLimit = Math.min(idList.size(), Diary.MORE_ARTICLE_COUNT);
    }

    // 从 article 表中读取应显示在 Article List 中的数据
    private void refresh(SQLiteDatabase db) {
        final String[] ITEM_COLUMNS = new String[] { "id", "unread",
                "favorite", "title", "digest", "addresses", "date" };

        // A query naming the city column throws when the column is absent; the catch then adds it
        // and stamps every existing row with one fixed city, so those rows can match the city
        // filter below.
        try {
            db.query(DATABASE_TABLE, new String[] { "city" }, "", null, null,
                    null, "date DESC,id DESC", null).close();
        } catch (Exception e) {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE
                    + " ADD city VARCHAR");
            final ContentValues args = new ContentValues();
            args.put("city", "北京");
            db.update(DATABASE_TABLE, args, null, null);
        }

        // Same probe for digest; existing rows get an empty string so the column exists before the
        // main query selects it.
        try {
            db.query(DATABASE_TABLE, new String[] { "digest" }, "", null, null,
                    null, "date DESC,id DESC", null).close();
        } catch (Exception e) {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE
                    + " ADD digest TEXT");
            final ContentValues args = new ContentValues();
            args.put("digest", "");
            db.update(DATABASE_TABLE, args, null, null);
        }

        // Filters by the city read from settings and orders by date, then id, both descending; the
        // limit is passed as text built from mLimit.
        final Cursor cursor = db.query(DATABASE_TABLE, ITEM_COLUMNS,
                " city=? ", new String[] { Diary.getSettingCity(mShare) },
                null, null, " date DESC,id DESC", " " + mLimit);
        // All seven lists are cleared and refilled together in the loop below, which keeps them
        // the same length and index-aligned.
        idList.clear();
        unreadList.clear();
        favoriteList.clear();
        titleList.clear();
        digestList.clear();
        addressList.clear();
        dateList.clear();

        while (cursor.moveToNext()) {
            idList.add(Integer.valueOf(cursor.getInt(0)));
            unreadList.add(Integer.valueOf(cursor.getInt(1)));
            favoriteList.add(Integer.valueOf(cursor.getInt(2)));
            titleList.add(cursor.getString(3));
            digestList.add(cursor.getString(4));
            addressList.add(cursor.getString(5));
            dateList.add(cursor.getString(6));
        }
        cursor.close();
    }

    // 改变文本颜色
    private void setTextViewTextColor(TextView tv, int resid) {
        tv.setTextColor(mContext.getResources().getColor(resid));
    }

    public void add(String id, String title, String digest, String addresses,
            String date, String city) {
        // Repeats the same column probes as refresh() so the insert below can write the digest and
        // city columns.
        final SQLiteDatabase db = mArticleDBManager.getDatabase(false);
        // Raised before the insert and even when the id already exists, so the limit can grow by
        // one without a new row.
        mLimit++;

        try {
            db.query(DATABASE_TABLE, new String[] { "city" }, "", null, null,
                    null, "date DESC,id DESC", null).close();
        } catch (Exception e) {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE
                    + " ADD city VARCHAR");
            final ContentValues args = new ContentValues();
            args.put("city", "北京");
            db.update(DATABASE_TABLE, args, null, null);
        }

        try {
            db.query(DATABASE_TABLE, new String[] { "digest" }, "", null, null,
                    null, "date DESC,id DESC", null).close();
        } catch (Exception e) {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE
                    + " ADD digest TEXT");
            final ContentValues args = new ContentValues();
            args.put("digest", "");
            db.update(DATABASE_TABLE, args, null, null);
        }

        final Cursor cursor = db.rawQuery("SELECT id FROM " + DATABASE_TABLE
                + " WHERE id=?", new String[] { id });
        try {
            // moveToLast() returns false only when no row has this id, so an existing id is never
            // inserted twice; any exception from the insert is ignored.
            if (!cursor.moveToLast()) {
                final ContentValues args = new ContentValues();
                args.put("id", id);
                args.put("unread", Diary.UNREAD_ITEM);
                args.put("title", title);
                args.put("digest", digest);
                args.put("addresses", addresses);
                args.put("date", date);
                args.put("city", city);
                db.insert(DATABASE_TABLE, null, args);
            }
        } catch (Exception e) {
        }
        cursor.close();
        db.close();
    }

    @Override
    public int getCount() {
        // The extra position is the load-more row, for example 10 articles give 11 positions while
        // mShowMore is true.
        return mShowMore ? idList.size() + 1 : idList.size();
    }

    // 根据列表中的数据索引position，返回该Article的id
    public int getId(int position) {
        // The load-more position and any index beyond the lists yield -1 instead of throwing.
        return position < idList.size() ? idList.get(position).intValue() : -1;
    }

    public int[] getIdList() {
        int[] ids = new int[idList.size()];
        final int listSize = idList.size();
        for (int i = 0; i < listSize; i++) {
            ids[i] = idList.get(i);
        }
        return ids;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; callers map it to an article through getId().
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as is, and the visibility settings below overwrite whatever
        // state the previous position left on it.
        if (convertView == null) {
            final LayoutInflater li = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.recent_row, null);
        }
        final View rowLayout = v.findViewById(R.id.recent_article_row);
        final View loadmoreLayout = v.findViewById(R.id.recent_more_row);

        // Any position past the last article, including every position when the lists are empty,
        // falls to the load-more branch.
        if (position < idList.size() && idList.size() > 0) {
            rowLayout.setVisibility(View.VISIBLE);
            loadmoreLayout.setVisibility(View.GONE);

            final ImageView readIcon = (ImageView) v
                    .findViewById(R.id.read_status);
            final TextView ta = (TextView) v.findViewById(R.id.recent_title);
            final TextView ts = (TextView) v.findViewById(R.id.recent_digest);
            final TextView tb = (TextView) v.findViewById(R.id.recent_address);
            final TextView tc = (TextView) v.findViewById(R.id.recent_date);
            final int unread = unreadList.get(Integer.valueOf(position))
                    .intValue();

            // 根据是否已阅读，显示不同的图标和颜色
            if (unread > 0) {
                readIcon.setImageResource(R.drawable.bullet_blue);
                setTextViewTextColor(ta, R.color.article_title_unread_title);
                setTextViewTextColor(ts, R.color.article_title_unread_body);
                setTextViewTextColor(tb, R.color.article_title_unread_body);
                setTextViewTextColor(tc, R.color.article_title_unread_body);
            } else {
                readIcon.setImageResource(R.drawable.unbullet_blue);
                setTextViewTextColor(ta, R.color.article_title_already_read);
                setTextViewTextColor(ts, R.color.article_title_already_read);
                setTextViewTextColor(tb, R.color.article_title_already_read);
                setTextViewTextColor(tc, R.color.article_title_already_read);
            }

            ta.setText(titleList.get(position));  // 设置标题
            String digest = digestList.get(position);
            if (digest == null) {
                digest = "";
            }
            // Line breaks become spaces so the digest stays on one line before truncation.
            digest = digest.replaceAll("\n", " ");
            digest = digest.replaceAll("\r", " ");

            if (StringUtils.isEmpty(digest)) {
                ts.setVisibility(View.GONE);
            } else {
                ts.setVisibility(View.VISIBLE);
            }

            if (!StringUtils.isEmpty(digest)) {
                // Digests longer than 40 characters are cut: a 55-character digest shows its first
                // 40 characters followed by "...".
                ts.setText(digest.length() > 40 ? digest.substring(0, 40) + "..."
                        : digest);  // 设置摘要，截断过长的字符串
            }

            // A null or whitespace-only address shows the unknown label after the address prefix.
            String address = addressList.get(position);
            if (address != null) {
                address = address.trim();
            }

            if (address != null && address.length() > 0) {
                tb.setText(mContext.getString(R.string.address) + " " + address);
            } else {
                tb.setText(mContext.getString(R.string.address) + " "
                        + mContext.getString(R.string.unknown));  // 设置地点
            }

            tc.setText(dateList.get(position));  // 设置时间
        } else {
            // Hides the article part of the shared row layout and shows the load-more part
            // instead.
            rowLayout.setVisibility(View.GONE);
            loadmoreLayout.setVisibility(View.VISIBLE);
            final TextView tv = (TextView) v.findViewById(R.id.load_more_tv);
            tv.setText(mContext
                    .getString(isLoading ? R.string.loading_more
                            : R.string.load_more));
        }
        return v;
    }

    public boolean isRead(int position) {
        // Positions beyond the list count as not read.
        return position < unreadList.size() ? unreadList.get(position).intValue() == Diary.READED_ITEM
                : false;
    }

    public void read(int position) {
        final SQLiteDatabase db = mArticleDBManager.getDatabase(false);
        try {
            // Marks the row read by its id and reloads, so getView picks up the new read state; an
            // out-of-range position or SQL error is swallowed, and the database is closed in every
            // case.
            db.execSQL("UPDATE " + DATABASE_TABLE
                    + " SET unread = 0 WHERE id="
                    + String.valueOf(idList.get(position)));
            refresh(db);
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Only takes effect on the next refresh, through update() or read().
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setShowMore(boolean showMore) {
        mShowMore = showMore;
    }

    /**
     * Reloads the lists from the database; add() changes the database alone, so new rows appear
     * only after a reload like this.
     */
    public void update() {
        final SQLiteDatabase db = mArticleDBManager
                .getDatabase(false);
        refresh(db);
        db.close();
    }
}
