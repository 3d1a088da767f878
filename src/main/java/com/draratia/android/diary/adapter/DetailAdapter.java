/*
 * Shows one article from the local SQLite "article" table in a single list row, with the previous
 * and next articles in side panels. refresh() reads the row for mId and both neighbour rows into
 * member fields, and getView() copies those fields into the layout. Neighbours come from the id
 * array given to the constructor when it is non-empty. Otherwise they come from the city's
 * articles ordered newest first, read in growing windows. goPrevious, goNext, set and update all
 * change or reload mId through refresh(). Dig and bury clicks post through a background thread,
 * and each reply comes back through a Handler that re-reads the counts.
 */
package com.draratia.android.diary.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;
import com.draratia.android.diary.common.IdProvider;
import com.draratia.android.diary.data.ArticleDBManager;
import com.draratia.android.diary.data.DetailData;
import com.draratia.android.diary.thread.GetDigNumberThread;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose single row is rebuilt for whichever article mId names. It also answers
 * neighbour-id queries through IdProvider.
 */
public class DetailAdapter extends BaseAdapter implements IdProvider {

	private static final String DATABASE_TABLE = "article";

	private int mId;

	/**
	 * Favorite flag of the current article as read by refresh(); setFavorite flips it with 1 -
	 * value, so it is expected to hold 0 or 1.
	 */
	private int mFavorite;

	private String mTitle;

	private String mAuthor;

	private String mDate;

	private String mBody;

	private String mUrl;

	private String mSiteUrl;

	/**
	 * Filled by refresh() for the article before mId and shown in the left panel.
	 */
	private DetailData mPreviousData;

	/**
	 * Filled by refresh() for the article after mId and shown in the right panel.
	 */
	private DetailData mNextData;

	private ArticleDBManager mArticleDBManager;

	private final SharedPreferences share;

	/**
	 * When non-empty, neighbour lookups use only this list and never query the database.
	 */
	private final ArrayList<Integer> mIdList = new ArrayList<Integer>();

	/**
	 * The row is chosen by the font-size setting (0 to 2) and the column by text role: 0 title, 1
	 * author and date, 2 body, 3 url. For example, setting 1 gives the body 16.
	 */
	private final int fontSize[][] = { { 19, 12, 13, 10 }, { 19, 12, 16, 12 },
			{ 19, 12, 20, 14 } };

	private Context mContext = null;

	TranslateAnimation translateAnimation;
	AnimationSet animationSet;
	AlphaAnimation alphaAnimation;

	@Override
	public int getCount() {
		// Always one row: the current article together with its neighbour panels.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getId() {
		return mId;
	}

	public int getFavorite() {
		return mFavorite;
	}

	@Override
	public int getPreviousId(int id) {
		int previousId = -1;
		// List mode: the neighbour comes from mIdList, and -1 means the id is first or not
		// present.
		if (mIdList.size() != 0) {
			previousId = getPreviousIdInList(id);
			return previousId;
		}
		SQLiteDatabase db = mArticleDBManager.getDatabase(false);
		try {
			String city = Diary.getSettingCity(share);
			Cursor c;

			String[] columns = { "id" };
			boolean found = false;
			List<Integer> idList = new ArrayList<Integer>();
			idList.clear();
			// The window grows by 20 rows per pass (20, 40, 60, ...) until id appears in it, or
			// until it holds all of the city's rows.
			int limit = 20;
			// widen the window of the city's articles until the id is found
			while (!found) {
				c = db.query(DATABASE_TABLE, columns, " city=? ",
						new String[] { city }, null, null,
						" date DESC,id DESC", " " + limit);
				idList.clear();
				while (c.moveToNext()) {
					idList.add(c.getInt(0));
				}
				for (int i = 0; i < idList.size(); i++) {
					if (id == idList.get(i)) {
						// Rows are newest first, so index 0 has nothing before it and "previous"
						// is the newer row at i - 1.
						if (i == 0) {
							previousId = -1;
							found = true;
						} else {
							previousId = idList.get(i - 1);
							found = true;
						}
						break;
					}
				}
				if (!found) {
					// A window shorter than the limit means the query returned every row of the
					// city, so the search stops with -1.
					if (idList.size() < limit) {
						// every row of the city was read: the id is not among them
						c.close();
						break;
					}
					limit = limit + 20;
				}
				// Each pass opens a new cursor, so the old one is closed before the next query.
				try {
					c.close();
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
		} finally {
			// Every lookup opens and closes its own database handle, and query errors are
			// swallowed, so the result stays -1.
			db.close();
		}
		return previousId;
	}

	/**
	 * Linear scan that returns the entry before the first match that has one. A match at index 0
	 * keeps scanning, and -1 is returned if nothing qualifies.
	 */
	private int getPreviousIdInList(int id) {
		if (0 != mIdList.size()) {
			for (int i = 0; i < mIdList.size(); i++) {
				if (id == mIdList.get(i).intValue()) {
					if (i > 0 && i < mIdList.size()) {
						return mIdList.get(i - 1);
					}
				}
			}
		}
		return -1;
	}

	@Override
	public int getNextId(int id) {
		int nextId = -1;
		// In list mode the next id comes from mIdList; here "next" means older in the newest-first
		// ordering.
		if (mIdList.size() != 0) {
			nextId = getNextIdInList(id);
			return nextId;
		}
		SQLiteDatabase db = mArticleDBManager.getDatabase(false);
		try {
			String city = Diary.getSettingCity(share);
			Cursor c;

			String[] columns = { "id" };
			boolean found = false;
			List<Integer> idList = new ArrayList<Integer>();
			idList.clear();
			int limit = 20;
			// widen the window of the city's articles until the id is found
			while (!found) {
				c = db.query(DATABASE_TABLE, columns, " city=? ",
						new String[] { city }, null, null,
						" date DESC,id DESC", " " + limit);
				idList.clear();
				while (c.moveToNext()) {
					idList.add(c.getInt(0));
				}
				for (int i = 0; i < idList.size(); i++) {
					if (id == idList.get(i)) {
						if (i == idList.size() - 1) {
							try {
								// The id is the last row of the window, so one more row is fetched
								// and the last row read. With limit 20 and id at index 19, 21 rows
								// are asked for. If 21 come back, row 21 is the next id. If only
								// 20 exist, the cursor stays before the first row, getInt throws,
								// and the catch yields -1.
								limit = limit + 1;
								c.close();
								c = db.query(DATABASE_TABLE, columns,
										" city=? ", new String[] { city },
										null, null, " date DESC,id DESC",
										" " + limit);
								if (c.getCount() == limit) {
									c.moveToLast();
								}
								found = true;
								nextId = c.getInt(0);
							} catch (Exception e) {
								// no article after the last one
								found = true;
								nextId = -1;
							}
							break;
						} else {
							nextId = idList.get(i + 1);
							found = true;
							break;
						}
					}
				}
				if (!found) {
					if (idList.size() < limit) {
						c.close();
						break;
					}
					limit = limit + 20;
				}
				try {
					c.close();
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
		} finally {
			db.close();
		}
		return nextId;
	}

	/**
	 * Returns the entry after the first match that has one; a match on the last element yields -1.
	 */
	private int getNextIdInList(int id) {
		if (0 != mIdList.size()) {
			for (int i = 0; i < mIdList.size(); i++) {
				if (id == mIdList.get(i).intValue()) {
					if (i >= 0 && i < mIdList.size() - 1) {
						return mIdList.get(i + 1);
					}
				}
			}
		}
		return -1;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSiteUrl() {
		return mSiteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.mSiteUrl = siteUrl;
	}

	/**
	 * Copies ids into mIdList before refresh(), because refresh's neighbour lookups depend on that
	 * list.
	 */
	public DetailAdapter(Context context, int id, int[] ids) {
		mContext = context;
		mId = id;

		mArticleDBManager = new ArticleDBManager(mContext);

		share = mContext.getSharedPreferences("diary_setting",
				Context.MODE_PRIVATE);

		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				mIdList.add(ids[i]);
			}
		}

		SQLiteDatabase db = mArticleDBManager.getDatabase(true);
		refresh(db);
		db.close();
	}

	/**
	 * Reloads the current article and both neighbours for the present mId.
	 */
	public void update() {
		SQLiteDatabase db = mArticleDBManager.getDatabase(false);
		refresh(db);
		db.close();
	}

	/**
	 * Upsert of one article. An existing row only gets its author, body, url, site_url and read
	 * flag replaced, keeping title, date, addresses and favorite. A new row stores everything,
	 * with favorite 0 and groupname in the "addresses" column.
	 */
	public void set(int id, String title, String groupname, String author,
			String date, String body, String url, String siteUrl) {
		SQLiteDatabase db = mArticleDBManager.getDatabase(false);
		try {
			mId = id;

			Cursor c;
			String[] ids = { Integer.toString(id) };

			c = db.query(DATABASE_TABLE, null, "id=?", ids,
					null, null, null);
			if (c.getCount() > 0) {
				// exists
				ContentValues values = new ContentValues();

				values.put("author", author);
				values.put("body", body);
				values.put("url", url);
				values.put("unread", Diary.READED_ITEM);
				values.put("site_url", siteUrl);

				db.update(DATABASE_TABLE, values, "id=?", ids);
			} else {
				// insert new one
				ContentValues values = new ContentValues();
				values.put("id", mId);
				values.put("title", title);
				values.put("addresses", groupname);
				values.put("author", author);
				values.put("date", date);
				values.put("body", body);
				values.put("url", url);
				values.put("unread", Diary.READED_ITEM);
				values.put("favorite", 0);

				// site_url is only written on insert when non-empty, while the update branch
				// writes it whatever its value.
				if (siteUrl != null && siteUrl.length() > 0) {
					values.put("site_url", siteUrl);
				}
				db.insert(DATABASE_TABLE, null, values);
			}

			c.close();
		} catch (Exception e) {
		} finally {
			db.close();
			// Runs in finally, so the member fields are reloaded even when the write threw.
			update();
		}
	}

	/**
	 * Toggles the flag held for the current article (1 becomes 0, 0 becomes 1) and writes it to
	 * the row with the given id.
	 */
	public void setFavorite(int id) {
		SQLiteDatabase db = mArticleDBManager.getDatabase(false);
		try {
			mFavorite = 1 - mFavorite;

			ContentValues values = new ContentValues();
			values.put("favorite", mFavorite);

			db.update(DATABASE_TABLE, values, "id=?",
					new String[] { Integer.toString(id) });
		} catch (Exception e) {
		}
		db.close();
	}

	public void goPrevious() {
		// Moves to the previous article, or sets mId to -1 when there is none.
		mId = getPreviousId(mId);
		update();
		this.notifyDataSetChanged();
	}

	public void goNext() {
		mId = getNextId(mId);
		update();
		this.notifyDataSetChanged();
	}

	public int hasPreviousHaveBody() {
		return hasPreviousHaveBody(mId);
	}

	/**
	 * Returns -1 in list mode or when there is no previous article. Otherwise it returns 1 when
	 * that article's body column is non-null, even if empty, and 0 when it is null.
	 */
	public int hasPreviousHaveBody(int id) {
		int previousHasBody = -1;
		int hasbody = 0;

		if (mIdList.size() == 0) {
			// getPreviousId runs its windowed search again each time it is called here.
			if (getPreviousId(id) > 0) {
				SQLiteDatabase db = mArticleDBManager.getDatabase(false);
				Cursor c = db.query(DATABASE_TABLE, new String[] { "body" },
						"id=?", new String[] { Integer
								.toString(getPreviousId(id)) }, null, null,
						null);

				while (c.moveToNext()) {
					if (!c.isNull(c.getColumnIndex("body"))) {
						hasbody = 1;
					} else {
						hasbody = 0;
					}
				}
				c.close();
				db.close();
				if (hasbody == 1) {
					previousHasBody = 1;
				} else {
					previousHasBody = 0;
				}
			}
		}
		return previousHasBody;
	}

	public int hasNextHaveBody() {
		return hasNextHaveBody(mId);
	}

	/**
	 * Same rule as hasPreviousHaveBody, applied to the next article.
	 */
	public int hasNextHaveBody(int id) {
		int nextHasBody = -1;
		int hasbody = 0;
		if (mIdList.size() == 0) {
			if (getNextId(id) > 0) {
				SQLiteDatabase db = mArticleDBManager.getDatabase(false);
				Cursor c = db.query(DATABASE_TABLE, new String[] { "body" },
						"id=?",
						new String[] { Integer.toString(getNextId(id)) }, null,
						null, null);
				while (c.moveToNext()) {
					if (!c.isNull(c.getColumnIndex("body"))) {
						hasbody = 1;
					} else {
						hasbody = 0;
					}
				}
				c.close();
				db.close();
				if (hasbody == 1) {
					nextHasBody = 1;
				} else {
					nextHasBody = 0;
				}
			}
		}
		return nextHasBody;
	}

	/**
	 * Fields are read by position in the column array, so reordering that array shifts every
	 * assignment. If no row matches, the fields keep their earlier values.
	 */
	private void refresh(SQLiteDatabase db) {
		Cursor c;
		c = db.query(DATABASE_TABLE, new String[] { "id", "favorite",
				"title", "addresses", "author", "date", "body", "url",
				"site_url" }, "id=?",
				new String[] { Integer.toString(mId) }, null, null, null);
		while (c.moveToNext()) {
			mFavorite = c.getInt(1);
			mTitle = c.getString(2);
			mAuthor = c.getString(4);
			mDate = c.getString(5);
			mBody = c.getString(6);
			mUrl = c.getString(7);
			mSiteUrl = c.getString(8);

			// CRLF becomes LF so that formatBody sees plain newline runs.
			if (mBody != null)
				mBody = mBody.replaceAll("\r\n", "\n");
		}
		c.close();

		mPreviousData = new DetailData();
		// A missing neighbour has id -1, which matches no row, so its DetailData stays unfilled.
		refreshTwiceDetail(db, mPreviousData, getPreviousId(mId));

		mNextData = new DetailData();
		refreshTwiceDetail(db, mNextData, getNextId(mId));
	}

	/**
	 * Copies one row by position into the given holder, with the same CRLF normalisation as
	 * refresh().
	 */
	private void refreshTwiceDetail(SQLiteDatabase db, DetailData detailData,
			int id) {
		Cursor c;
		c = db.query(DATABASE_TABLE, new String[] { "title", "author", "date",
				"body", "url", "site_url" }, "id=?",
				new String[] { Integer.toString(id) }, null, null, null);
		while (c.moveToNext()) {
			detailData.title = c.getString(0);
			detailData.author = c.getString(1);
			detailData.date = c.getString(2);
			detailData.body = c.getString(3);
			detailData.url = c.getString(4);
			detailData.siteUrl = c.getString(5);

			if (detailData.body != null)
				detailData.body = detailData.body.replaceAll("\r\n", "\n");
		}
		c.close();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as is; every text and listener below is set again, so nothing
		// from its earlier article survives.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.detail_row, null);
		}

		TextView tv;

		tv = (TextView) v.findViewById(R.id.detail_title);
		setFontSize(tv, 0);
		tv.setText(mTitle);

		tv = (TextView) v.findViewById(R.id.title_author);
		setFontSize(tv, 1);

		tv = (TextView) v.findViewById(R.id.detail_author);
		setFontSize(tv, 1);
		if (mAuthor != null && mAuthor.length() > 0) {
			tv.setText(mAuthor);
		} else {
			tv.setText(R.string.unknown);
		}

		tv = (TextView) v.findViewById(R.id.title_date);
		setFontSize(tv, 1);

		tv = (TextView) v.findViewById(R.id.detail_date);
		setFontSize(tv, 1);
		tv.setText(mDate);

		tv = (TextView) v.findViewById(R.id.detail_body);
		setFontSize(tv, 2);
		tv.setText(formatBody(mBody));

		tv = (TextView) v.findViewById(R.id.title_url);
		setFontSize(tv, 3);

		tv = (TextView) v.findViewById(R.id.detail_url);
		setFontSize(tv, 3);
		tv.setText(mUrl);

		Linkify.addLinks(tv, Linkify.WEB_URLS);

		animationSet = new AnimationSet(true);

		alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(500);

		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Device id sent with each dig or bury post.
		final String uuid = telephonyManager.getDeviceId();
		final TextView digTextView = (TextView) v
				.findViewById(R.id.dig_up_number);
		final TextView buryTextView = (TextView) v
				.findViewById(R.id.dig_down_number);
		// The counters show 0 until the count thread replies.
		digTextView.setText("" + 0);
		buryTextView.setText("" + 0);

		// Expects a JSON reply shaped like {"data":{"digg":n,"bury":m}}. Counts are applied only
		// when the reply's id still equals mId, because the user may have moved to another article
		// while the thread ran.
		final Handler digHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Diary.HANDLER_ERROR) {

				}
				if (msg.what == Diary.HANDLER_OK) {
					Bundle b = msg.getData();
					String data = b.getString("data");
					long id = b.getLong("id");
					try {
						JSONObject object = new JSONObject(data);
						if (null != object) {
							JSONObject dataValue = object.getJSONObject("data");
							int digg = dataValue.getInt("digg");
							int bury = dataValue.getInt("bury");
							try {
								if ((int) id == mId) {
									digTextView.setText("" + digg);
									buryTextView.setText("" + bury);
								}
							} catch (Exception e) {
							}

						}
					} catch (JSONException e) {
					}
				}
			}
		};
		new GetDigNumberThread(digHandler, mId).start();

		// A reply whose message is "success" starts a fresh count fetch for the current mId.
		final Handler postDigActionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Diary.HANDLER_ERROR) {

				}
				if (msg.what == Diary.HANDLER_OK) {
					Bundle b = msg.getData();
					String data = b.getString("data");
					try {
						JSONObject object = new JSONObject(data);
						String message = object.getString("message");
						if (message.equals("success")) {
							new GetDigNumberThread(digHandler, mId).start();
						}
					} catch (Exception e) {
					}
				}
			}
		};

		LinearLayout digUpLayout = (LinearLayout) v.findViewById(R.id.dig_up);
		digUpLayout.setClickable(true);
		// Offline clicks stop after the analytics event. Only the SOCIETY_NOTHING status posts; it
		// then stores SOCIETY_DIG right away, before the server answers.
		digUpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(mContext, "societyaction","dig");
				if (!checkNetwork())
					return;
				int digStatus = getDigStatus();

				if (digStatus == Diary.SOCIETY_NOTHING) {
					Toast.makeText(mContext,
							mContext.getString(R.string.dig_success),
							Toast.LENGTH_SHORT).show();
					new PostDigThread(postDigActionHandler, uuid, mId + "",
							"digg").start();
					updateDigStatus(Diary.SOCIETY_DIG);
				}
				// Uses the status read before the update, so it reports why an earlier dig or bury
				// blocks this one.
				showDigToast(digStatus);
			}
		});

		LinearLayout digDownLayout = (LinearLayout) v
				.findViewById(R.id.dig_down);
		digDownLayout.setClickable(true);
		// Same flow as the dig button, but posts "bury" and stores SOCIETY_BURY.
		digDownLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(mContext, "societyaction",
						"bury");
				if (!checkNetwork())
					return;

				int digStatus = getDigStatus();
				if (digStatus == Diary.SOCIETY_NOTHING) {
					Toast.makeText(mContext,
							mContext.getString(R.string.bury_success),
							Toast.LENGTH_SHORT).show();
					new PostDigThread(postDigActionHandler, uuid, mId + "",
							"bury").start();
					updateDigStatus(Diary.SOCIETY_BURY);
				}
				showDigToast(digStatus);
			}
		});

		// ************Last Next Start*********************

		ArticleDBManager articleDBManager = new ArticleDBManager(mContext);
		// Each time the view is built, the current article is marked read.
		articleDBManager.setReaded(mId);

		LinearLayout layout;

		layout = (LinearLayout) v.findViewById(R.id.left_layout);

		// Each panel is hidden when there is no neighbour, but its text is still filled from the
		// holder.
		if (getPreviousId(mId) <= 0) {
			layout.setVisibility(View.INVISIBLE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}

		tv = (TextView) v.findViewById(R.id.detail_title_l);
		setFontSize(tv, 0);
		tv.setText(mPreviousData.title);

		tv = (TextView) v.findViewById(R.id.title_author_l);
		setFontSize(tv, 1);

		tv = (TextView) v.findViewById(R.id.detail_author_l);
		setFontSize(tv, 1);
		if (mPreviousData.author != null && mPreviousData.author.length() > 0) {
			tv.setText(mPreviousData.author);
		} else {
			tv.setText(R.string.unknown);
		}

		tv = (TextView) v.findViewById(R.id.title_date_l);
		setFontSize(tv, 1);

		tv = (TextView) v.findViewById(R.id.detail_date_l);
		setFontSize(tv, 1);
		tv.setText(mPreviousData.date);

		tv = (TextView) v.findViewById(R.id.detail_body_l);
		setFontSize(tv, 2);
		tv.setText(formatBody(mPreviousData.body));

		tv = (TextView) v.findViewById(R.id.title_url_l);
		setFontSize(tv, 3);

		tv = (TextView) v.findViewById(R.id.detail_url_l);
		setFontSize(tv, 3);
		tv.setText(mPreviousData.url);

		Linkify.addLinks(tv, Linkify.WEB_URLS);

		layout = (LinearLayout) v.findViewById(R.id.right_layout);

		if (getNextId(mId) <= 0) {
			layout.setVisibility(View.INVISIBLE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}

		tv = (TextView) v.findViewById(R.id.detail_title_r);
		setFontSize(tv, 0);
		tv.setText(mNextData.title);

		tv = (TextView) v.findViewById(R.id.title_author_r);
		setFontSize(tv, 1);

		// A separate variable is needed because tv is reused for title_date_r before the author
		// text is set.
		TextView authorView = (TextView) v.findViewById(R.id.detail_author_r);
		setFontSize(authorView, 1);

		tv = (TextView) v.findViewById(R.id.title_date_r);
		setFontSize(tv, 1);
		if (mNextData.author != null && mNextData.author.length() > 0) {
			authorView.setText(mNextData.author);
		} else {
			authorView.setText(R.string.unknown);
		}

		tv = (TextView) v.findViewById(R.id.detail_date_r);
		setFontSize(tv, 1);
		tv.setText(mNextData.date);

		tv = (TextView) v.findViewById(R.id.detail_body_r);
		setFontSize(tv, 2);
		tv.setText(formatBody(mNextData.body));

		tv = (TextView) v.findViewById(R.id.title_url_r);
		setFontSize(tv, 3);

		tv = (TextView) v.findViewById(R.id.detail_url_r);
		setFontSize(tv, 3);
		tv.setText(mNextData.url);

		Linkify.addLinks(tv, Linkify.WEB_URLS);

		// ************Last Next End*********************

		v.setPressed(false);
		return v;
	}

	/**
	 * True only for a non-null, non-empty body of the current article.
	 */
	public boolean hasBody() {
		if (mBody == null) {
			return false;
		}
		if (mBody.length() <= 0) {
			return false;
		}
		return true;
	}

	private void setFontSize(TextView tv, int flag) {
		// The setting is read on every call; a value outside 0 to 2 would index past fontSize.
		int tag = Diary.getSettingFontSize(share);
		tv.setTextSize(fontSize[tag][flag]);

	}

	private String formatBody(String body) {
		try {
			// Any run of newlines becomes one blank line, so "a\n\n\nb" gives "a\n\nb". A null
			// body makes matcher throw, and the catch returns it as null.
			return Pattern.compile("\\n+").matcher(body).replaceAll("\n\n");
		} catch (Exception e) {
			// Ignore format errors
			return body;
		}
	}

	/**
	 * get whether we can dig
	 */
	private int getDigStatus() {

		// Stored dig or bury status of the current article, used to allow only one action per
		// article.
		return new ArticleDBManager(mContext).queryDigStatus(mId);
	}

	/**
	 * show not allow dig stuff because already dig or bury
	 */
	private void showDigToast(int digStatus) {
		if (digStatus == Diary.SOCIETY_BURY) {
			Toast.makeText(mContext,
					mContext.getString(R.string.bury_already),
					Toast.LENGTH_SHORT).show();
		} else if (digStatus == Diary.SOCIETY_DIG) {
			Toast.makeText(mContext, mContext.getString(R.string.dig_already),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * store the dig or bury status of the current article
	 */
	private void updateDigStatus(int digStatus) {
		// Writes the status for mId, so a later getDigStatus blocks repeat clicks.
		new ArticleDBManager(mContext).updateDigStatus(digStatus, mId);
	}

	/**
	 * check network, prompt when it is unavailable
	 */
	private boolean checkNetwork() {
		// Shows a long toast and returns false when no network is available.
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			Toast.makeText(mContext,
					mContext.getString(R.string.info_network_unavailable),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

}
