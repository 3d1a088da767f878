/*
 * Backs the search result list, with an optional trailing row for loading more results. Results
 * are appended one at a time through add(), which also stores each new article in the local
 * article table as unread. setLimit() sets the row count separately from the lists, and
 * setEndSign() decides whether the extra load-more row appears. resetData() empties the lists and
 * the count before a new search. getView shows an article row for positions with stored data and
 * otherwise the load-more row, whose text follows setLoadStatus().
 */
package com.draratia.android.diary.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;
import com.draratia.android.diary.data.ArticleDBManager;

import java.util.ArrayList;

/**
 * it's the search result data adapter.
 * 
 */
public class SearchAdapter extends BaseAdapter {

	private static final String DATABASE_TABLE = "article";

	/**
	 * Row count as set by setLimit, independent of how many results add() has stored; getCount and
	 * getView rely on the caller keeping the two in step.
	 */
	private int count = 0;

	private Context context = null;

	private boolean isLoading = false;

	private final ArrayList<Integer> idList = new ArrayList<Integer>();

	private final ArrayList<String> titleList = new ArrayList<String>();

	private final ArrayList<String> addressList = new ArrayList<String>();

	private final ArrayList<String> dateList = new ArrayList<String>();

	private final ArrayList<String> digestList = new ArrayList<String>();

	private boolean endSign = false;

	private ArticleDBManager mArticleDBManager;

	public SearchAdapter(Context context) {
		this.context = context;

		mArticleDBManager = new ArticleDBManager(context);
	}

	/**
	 * add search data into list
	 * 
	 * @param id
	 * @param title
	 * @param address
	 * @param date
	 * @param city
	 * @param digest
	 */
	public void add(int id, String title, String address, String date,
			String city, String digest) {
		idList.add(id);
		titleList.add(title);
		addressList.add(address);
		dateList.add(date);

		// The list keeps "" in place of a null digest, while the database row below receives the
		// raw value.
		if (digest != null) {
			digestList.add(digest);
		} else {
			digestList.add("");
		}

		/**
		 * add search result into sqlite
		 */

		SQLiteDatabase db = mArticleDBManager.getDatabase(false);

		// Probes for the city column. If the query fails, the column is taken as missing, added,
		// and filled with one fixed value for every existing row, so the insert below can write
		// city.
		try {
			db.query(DATABASE_TABLE, new String[] { "city" }, "", null, null,
					null, "date DESC,id DESC", null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD city VARCHAR");
			// Fill the newly added city column for existing records
			ContentValues vals = new ContentValues();
			vals.put("city", "北京");
			db.update(DATABASE_TABLE, vals, null, null);
		}

		Cursor cursor = db.rawQuery("SELECT id FROM " + DATABASE_TABLE
				+ " WHERE id=" + id, null);

		// moveToLast is false only for an empty cursor, so the article is inserted only when no
		// row with this id exists; an existing row is not updated and keeps its unread and
		// favorite values.
		try {
			if (!cursor.moveToLast()) {
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("unread", Diary.UNREAD_ITEM);
				values.put("title", title);
				values.put("addresses", address);
				values.put("date", date);
				values.put("city", city);
				values.put("digest", digest);

				db.insert(DATABASE_TABLE, null, values);
			}
		} catch (Exception e) {

		}

		cursor.close();
		db.close();
	}

	@Override
	public int getCount() {
		// Example: setLimit(20) with endSign false gives 21 rows, the last being the load-more
		// row; with endSign true it gives 20. A count of 0 shows nothing, not even the load-more
		// row.
		if (count == 0) {
			return 0;
		} else {
			return endSign ? count : count + 1;
		}
	}

	public int getId(int index) {
		return idList.get(index);
	}

	public int[] getIdListArray() {
		int[] ids = new int[idList.size()];
		for (int i = 0; i < idList.size(); ++i) {
			ids[i] = idList.get(i);
		}
		return ids;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.search_result_row, null);
		}

		View view_article = convertView.findViewById(R.id.result_article_row);
		View view_more = convertView.findViewById(R.id.result_more_row);

		// This is a normal row will display comment and article details.
		if (position < idList.size() && idList.size() > 0) {

			view_article.setVisibility(View.VISIBLE);
			view_more.setVisibility(View.GONE);

			/**
			 * set vTitle
			 */
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.result_title);
			tvTitle.setText(titleList.get(position));

			/**
			 * set address
			 */
			TextView tvAdd = (TextView) convertView
					.findViewById(R.id.result_address);
			if (tvAdd != null && addressList.get(position).length() > 0) {
				tvAdd.setText(context.getString(R.string.address) + " "
						+ addressList.get(position));
			} else {
				tvAdd.setText(context.getString(R.string.address) + " "
						+ context.getString(R.string.unknown));
			}

			/**
			 * set date
			 */
			TextView tvDate = (TextView) convertView
					.findViewById(R.id.result_date);
			tvDate.setText(dateList.get(position));
		} else {
			if (!endSign) {
				// This row shows the 'Load More' button.
				view_article.setVisibility(View.GONE);
				view_more.setVisibility(View.VISIBLE);

				/**
				 * set load more textview
				 */
				TextView tvLoad = (TextView) convertView
						.findViewById(R.id.load_more_textview);
				// The text follows isLoading only when the row is next bound, so a change made
				// through setLoadStatus shows after a redraw.
				if (!isLoading) {
					tvLoad.setText(context.getString(R.string.load_more));
				} else {
					tvLoad.setText(context.getString(R.string.loading_more));
				}
			}
		}

		return convertView;
	}

	/**
	 * Clears the lists and the count; endSign and the loading flag keep their values.
	 */
	public void resetData() {
		if (!idList.isEmpty()) {
			idList.clear();
		}
		if (!titleList.isEmpty()) {
			titleList.clear();
		}
		if (!addressList.isEmpty()) {
			addressList.clear();
		}
		if (!dateList.isEmpty()) {
			dateList.clear();
		}
		if (!digestList.isEmpty()) {
			digestList.clear();
		}

		count = 0;
	}

	public void setEndSign(boolean endSign) {
		this.endSign = endSign;
	}

	public void setLimit(int num) {
		count = num;
	}

	public void setLoadStatus(boolean isLoading) {
		this.isLoading = isLoading;
	}
}
