/*
 * Lists the articles marked as favorite. Each refresh queries the article table for rows with
 * favorite=1, newest date first, and copies every column into parallel lists, so index i in each
 * list belongs to the same row. The constructor loads the data once. update() reloads it later but
 * does not call notifyDataSetChanged, so the list redraws only after the caller notifies it.
 * getView binds a reused or inflated row to those lists by position, always showing the star icon.
 */
package com.draratia.android.diary.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.diary.R;
import com.draratia.android.diary.data.ArticleDBManager;

import java.util.ArrayList;

public class FavoriteAdapter extends BaseAdapter {

	private static final String DATABASE_TABLE = "article";

	private Context mContext = null;

	private final ArrayList<Integer> idList = new ArrayList<Integer>();

	private final ArrayList<Integer> unreadList = new ArrayList<Integer>();

	private final ArrayList<Integer> favoriteList = new ArrayList<Integer>();

	private final ArrayList<String> titleList = new ArrayList<String>();

	private final ArrayList<String> digestList = new ArrayList<String>();

	private final ArrayList<String> addressList = new ArrayList<String>();

	private final ArrayList<String> dateList = new ArrayList<String>();

	private final ArrayList<String> bodyList = new ArrayList<String>();

	private ArticleDBManager mArticleDBManager;

	private boolean emptyList = true;

	public FavoriteAdapter(Context context) {

		mContext = context;

		mArticleDBManager = new ArticleDBManager(context);

		SQLiteDatabase db = mArticleDBManager.getDatabase(true);

		refresh(db);

		db.close();
	}

	private void refresh(SQLiteDatabase db) {

		Cursor cursor = db.query(DATABASE_TABLE, new String[] { "id", "unread",
				"favorite", "title", "digest", "addresses", "date", "body" },
				"favorite=?", new String[] { "1" }, null, null, "date DESC");

		// Every list is emptied before refilling so repeated refreshes never duplicate rows; the
		// column order in the query above fixes the indexes 0 to 7 read in the loop.
		idList.clear();
		unreadList.clear();
		favoriteList.clear();
		titleList.clear();
		digestList.clear();
		addressList.clear();
		dateList.clear();
		bodyList.clear();

		while (cursor.moveToNext()) {
			idList.add(cursor.getInt(0));
			unreadList.add(cursor.getInt(1));
			favoriteList.add(cursor.getInt(2));
			titleList.add(cursor.getString(3));
			digestList.add(cursor.getString(4));
			addressList.add(cursor.getString(5));
			dateList.add(cursor.getString(6));
			bodyList.add(cursor.getString(7));
		}
		// The flag mirrors whether the query matched no favorites at all, and is read through
		// isEmptyList().
		emptyList = cursor.getCount() == 0;
		cursor.close();

	}

	@Override
	public int getCount() {

		return idList.size();
	}

	public int getId(int index) {
		return idList.get(index);
	}

	/**
	 * Copies the ids in display order, so ids[i] is the id of the article shown at position i.
	 */
	public int[] getIdList() {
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
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.favorite_row, null);
		}

		ImageView ivReadStatus = (ImageView) convertView
				.findViewById(R.id.read_status);

		// Favorite rows always show the star.
		ivReadStatus.setImageResource(R.drawable.bullet_star);

		ivReadStatus.setVisibility(View.VISIBLE);

		/**
		 * set title
		 */
		TextView tvTitle = (TextView) convertView
				.findViewById(R.id.recent_title);
		tvTitle.setText(titleList.get(position));

		/**
		 * set digest
		 */
		TextView tvDigest = (TextView) convertView
				.findViewById(R.id.recent_digest);

		// Newlines and carriage returns become spaces, which the next step removes together with
		// tabs, so no spaces survive: "a\nb c" becomes "abc". A null digest, or one made only of
		// whitespace, ends up empty and the body is shown instead.
		String digest = digestList.get(position);
		digest = digest == null ? "" : digest;
		digest = digest.replaceAll("\n", " ");
		digest = digest.replaceAll("\r", " ");
		digest = digest.replaceAll(" ", "");
		digest = digest.replaceAll("\t", "");
		if (digest.equals("")) {
			// fall back to the body when there is no digest
			try {
				tvDigest.setText(bodyList.get(position));
			} catch (Exception e) {
				tvDigest.setVisibility(View.GONE);
			}
		} else {
			tvDigest.setVisibility(View.VISIBLE);
			tvDigest.setText(digest);
		}

		/**
		 * set address
		 */
		TextView tvAdd = (TextView) convertView
				.findViewById(R.id.recent_address);

		// A null or blank address is replaced by the unknown text, so the row reads the address
		// label, a space, then either the trimmed address or that text.
		String address = addressList.get(position);
		if (address != null) {
			address = address.trim();
		}
		if (StringUtils.isEmpty(address)) {
			address = mContext.getString(R.string.unknown);
		}

		tvAdd.setText(mContext.getString(R.string.address) + " " + address);

		/**
		 * set date
		 */
		TextView tvDate = (TextView) convertView.findViewById(R.id.recent_date);
		tvDate.setText(dateList.get(position));

		return convertView;

	}

	public boolean isEmptyList() {
		return emptyList;
	}

	/**
	 * Reloads the favorites through the same refresh as the constructor, for example after an
	 * article's favorite flag changes.
	 */
	public void update() {
		SQLiteDatabase db = mArticleDBManager.getDatabase(false);
		refresh(db);
		db.close();
	}
}
