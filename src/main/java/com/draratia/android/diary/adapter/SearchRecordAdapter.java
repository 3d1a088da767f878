/*
 * Keeps the history of search keywords in a record table of the app's private diary database and
 * shows it as a list with a trailing row for clearing it. The constructor makes sure the table
 * exists. readRecords() must then load keywords and their times, newest first, into two parallel
 * lists before getView can bind them. insertRecord() writes only the table and clearAllRecord()
 * empties it and zeroes the count, so the shown rows follow after the next readRecords().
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.diary.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SearchRecordAdapter extends BaseAdapter {

	private final String DATABASE_NAME = "diary";

	private final String DATABASE_TABLE = "record";

	private Context mContext;

	private int mCount;

	private ArrayList<String> mRecord = new ArrayList<String>();

	private ArrayList<String> mDate = new ArrayList<String>();
	
	private boolean mIsEnd = false;

	public SearchRecordAdapter(Context context) {
		this.mContext = context;

		mCount = 0;

		// to create sqlite
		SQLiteDatabase db = getDatabase(true);
		db.close();
	}

	/**
	 * With createTable set, the table is created if absent; a failure there is swallowed and the
	 * open database is still returned. Each caller closes the returned handle.
	 */
	private SQLiteDatabase getDatabase(boolean createTable) {
		SQLiteDatabase db = mContext.openOrCreateDatabase(DATABASE_NAME,
				Context.MODE_PRIVATE, null);
		if (createTable) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE
						+ " (id INTEGER PRIMARY KEY,keyword VARCHAR, "
						+ "date VARCHAR)");
			} catch (Exception e) {
				return db;
			}
		}
		return db;
	}

	/**
	 * delete all search record from sqlite
	 * 
	 * @return true if successed, false otherwise
	 */
	public boolean clearAllRecord() {
		boolean ret = false;
		SQLiteDatabase db = getDatabase(false);
		try {
			db.delete(DATABASE_TABLE, null, null);
			// Only the count is reset; the lists keep their old entries, but with mCount at 0
			// getCount yields just the clear row at position 0.
			mCount = 0;
			ret = true;
		} catch (Exception e) {
			ret = false;
		} finally {
			db.close();
		}
		return ret;
	}

	@Override
	public int getCount() {
		// One extra row follows the records for clearing them: 3 records give 4 rows, and position
		// 3 is the clear row. setEnd(true) hides the whole list.
		return mIsEnd ? 0 : mCount + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * get selected keyword.
	 * 
	 * @param index
	 *            is position in the list-view
	 * @return the keyword String
	 */
	public String getKeyword(int index) {
		// Shows the keyword as a long toast before returning it; index must be below the number of
		// records last read.
		Toast.makeText(mContext, mRecord.get(index), Toast.LENGTH_LONG).show();
		return mRecord.get(index);
	}

	/**
	 * read the sqlite records into the lists shown in every specific row.
	 * 
	 * @return the number of records, 0 on failure
	 */
	public int readRecords() {
		SQLiteDatabase db = getDatabase(false);
		String[] col = { "keyword", "date" };
		Cursor cursor = null;
		try {
			// Dates are stored as yyyy-MM-dd HH:mm:ss text, so sorting that text descending orders
			// the records newest first.
			cursor = db.query(DATABASE_TABLE, col, "", null, null, null,
					" date desc", null);
			mCount = cursor.getCount();
			mRecord.clear();
			mDate.clear();
			for (int i = 0; i < mCount; i++) {
				cursor.moveToNext();
				mRecord.add(cursor.getString(0));
				mDate.add(cursor.getString(1));
			}
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return mCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.record_row, null);
		} else {
			v = convertView;
		}
		TextView tvContent = (TextView) v
				.findViewById(R.id.record_content_textview);
		TextView tvDate = (TextView) v.findViewById(R.id.record_date_textview);
		TextView tvDelete = (TextView) v
				.findViewById(R.id.clear_record_textview);
		ImageView zoom = (ImageView) v.findViewById(R.id.zoom);

		// A position equal to mCount is the trailing clear row; every other position must be below
		// mCount so it indexes the lists.
		if (position == mCount) {
			tvDelete.setVisibility(View.VISIBLE);
			tvContent.setVisibility(View.GONE);
			tvDate.setVisibility(View.GONE);
			zoom.setVisibility(View.GONE);
		} else {
			tvDelete.setVisibility(View.GONE);
			tvContent.setVisibility(View.VISIBLE);
			tvDate.setVisibility(View.VISIBLE);
			zoom.setVisibility(View.VISIBLE);
			tvContent.setText(mRecord.get(position));
			tvDate.setText(mDate.get(position));
		}

		v.setBackgroundResource(R.drawable.row);
		return v;
	}

	/**
	 * insert search keyword into sqlite
	 * 
	 * @param keyword
	 * @return true if successed, otherwise false
	 */
	public boolean insertRecord(String keyword) {
		boolean ret = false;

		SQLiteDatabase db = getDatabase(false);

		try {

			// get current date
			Date date = new Date();
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentTime = sf.format(date);

			// delete the old record to overwrite it
			db.delete(DATABASE_TABLE, "keyword=?", new String[] { keyword });

			ContentValues values = new ContentValues();
			values.put("keyword", keyword);
			values.put("date", currentTime);
			db.insert(DATABASE_TABLE, null, values);

			ret = true;
		} catch (Exception e) {
			ret = false;
		} finally {
			db.close();
		}
		return ret;
	}

	/**
	 * it is used to set the end of the list-view
	 * @param end
	 */
	public void setEnd(boolean end) {
		mIsEnd = end;
	}
}
