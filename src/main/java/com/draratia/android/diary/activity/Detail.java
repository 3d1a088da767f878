/*
 * Shows one article out of a list of ids in a ListView that is also scrolled sideways, and flips
 * to the previous or next article by an arrow tap or a horizontal swipe. At rest the list sits at
 * scrollX equal to detailWidth. A flip slides scrollX toward 0 or 2 * detailWidth on a worker
 * thread, posting each step through translateListViewHandler. At the end showPageHandler moves mId
 * and the adapter, and refresh updates the arrows, prefetches neighbouring bodies, fetches a
 * missing current body through DetailThread into mHandler, asks for more ids when few remain
 * ahead, and re-centres the list. isFlipping is raised when a slide starts and lowered by refresh
 * or by the no-network branch, and while it is set no new slide can start.
 */
package com.draratia.android.diary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;
import com.draratia.android.diary.adapter.DetailAdapter;
import com.draratia.android.diary.thread.DetailThread;
import com.draratia.android.diary.thread.GetArticleBodyThread;
import com.draratia.android.diary.thread.GetArticleIdThread;

import org.json.JSONArray;
import org.json.JSONObject;

public class Detail extends Activity {
	/**
	 * Message codes for showPageHandler and results of calculateTouchEvent. TO_RIGHT means the
	 * finger moved right, which shows the previous article; TO_LEFT shows the next one; TO_ORIGIN
	 * springs the list back.
	 */
	private final static int TO_ORIGIN = 0;
	private final static int TO_LEFT = 1;
	private final static int TO_RIGHT = 2;
	/**
	 * Pixels moved per 10 ms animation tick. For example, with detailWidth 480, sliding from 480
	 * to 0 takes 16 ticks.
	 */
	private static final int DETAIL_TRANS_LENGTH = 30;
	private SharedPreferences mShare = null;
	private int mId;
	private int mIdList[];
	private ListView detail_list;
	private ImageView detail_previous;
	private ImageView detail_next;
	private ProgressBar detail_progress;
	private DetailAdapter detail_adapter;
	private ImageView mFavoriteImage;
	private ImageView mShareImage;
	private ImageView mLinkImage;
	private Button mAddFontSize;
	private Button mReduceFontSize;
	private final int mMaxFontSize = 2;
	private final int mMinFontSize = 0;
	/**
	 * Screen width in px, which is also the resting scrollX of the list.
	 */
	private int detailWidth;
	/**
	 * Start index passed to GetArticleIdThread. It is advanced by MORE_ARTICLE_COUNT as soon as a
	 * request starts, not when the request finishes.
	 */
	private int curOffset = 0;// current total list number
	private boolean isDownloadingArticleIds = false;// current down article is in
												// progress
	private boolean isLeft;
	/**
	 * True from the start of a slide until refresh or the no-network branch clears it.
	 */
	private boolean isFlipping = false;
	/**
	 * 27dip in px: how far a touch must move on its main axis before the gesture is locked as
	 * horizontal or vertical.
	 */
	private float changeLength;

	/**
	 * Converted to px in calculateTouchEvent: this is the horizontal distance a swipe needs to
	 * flip the page.
	 */
	private float availableHorizontalFloat = 80; // 80dip
	/**
	 * Also converted to px: a swipe that drifts more than this vertically never flips.
	 */
	private float unavailableVerticalFloat = 100; // 100dip

	/**
	 * Runs on the main thread once a slide has reached its end, then loads the article on that
	 * side.
	 */
	Handler showPageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == TO_RIGHT) {
				clickPreviousButton();
				MobClickCombiner.onEvent(Detail.this, "gesturefliper", "previous");
			} else if (msg.what == TO_LEFT) {
				clickNextButton();
				MobClickCombiner.onEvent(Detail.this, "gesturefliper", "next");
			}
		}
	};

	/**
	 * msg.what carries the target scrollX rather than a message type, which lets the animation
	 * thread move the list through the main thread.
	 */
	Handler translateListViewHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			detail_list.scrollTo(msg.what, 0);
		}
	};

	/**
	 * Only shows a toast and re-centres the list when there is no network. The adapter moves
	 * forward before refresh, and refresh runs only for a positive id.
	 */
	private void clickNextButton() {
		MobClickCombiner.onEvent(getApplicationContext(), "next review");
		if (!UIUtils.isNetworkAvailable(this)) {
			UIUtils.displayLongTimeToast(this, R.string.info_network_unavailable);
			// Back to the current article, and free for the next slide.
			detail_list.scrollTo(detailWidth, 0);
			isFlipping = false;
		} else {
			isLeft = true;
			// The new id is read from the adapter before goNext moves the adapter's position, so
			// that both mId and the adapter have moved when refresh runs.
			mId = detail_adapter.getNextId(mId);
			detail_adapter.goNext();
			if (mId > 0) {
				refresh();
			}
		}
	}

	/**
	 * Mirrors clickNextButton. Without a network it shows a toast, re-centres the list and frees
	 * the next slide; otherwise it steps mId and the adapter back and refreshes only for a
	 * positive id.
	 */
	private void clickPreviousButton() {
		MobClickCombiner.onEvent(getApplicationContext(), "previous review");
		if (!UIUtils.isNetworkAvailable(this)) {
			UIUtils.displayLongTimeToast(this, R.string.info_network_unavailable);
			detail_list.scrollTo(detailWidth, 0);
			isFlipping = false;
		} else {
			isLeft = false;
			mId = detail_adapter.getPreviousId(mId);
			detail_adapter.goPrevious();
			if (mId > 0) {
				refresh();
			}
		}
	}

	/**
	 * Shifts the stored font level by number (+1 or -1) within 0..2 and sets which buttons are
	 * clickable. For example, level 1 with +1 gives 2: add is disabled, reduce is enabled, and "2"
	 * is saved. Level 2 with +1 gives 3: add is disabled and nothing is saved. Level 0 with -1
	 * gives -1: add is made clickable and the method returns before saving.
	 */
	private void changeFontSize(int number) {
		int value = Diary.getSettingFontSize(mShare);
		if ((value + number) > mMaxFontSize) {
			mAddFontSize.setClickable(false);
			return;
		} else if ((value + number) > (mMaxFontSize - 1)) {
			mAddFontSize.setClickable(false);
		} else {
			mAddFontSize.setClickable(true);
		}

		if ((value + number) < mMinFontSize) {
			return;
		} else if ((value + number) < (mMinFontSize + 1)) {
			mReduceFontSize.setClickable(false);
		} else {
			mReduceFontSize.setClickable(true);
		}

		// The level is stored as a string under "diary_set_font_size" and committed synchronously;
		// then the adapter is told to redraw.
		SharedPreferences.Editor editor = mShare.edit();
		editor.putString("diary_set_font_size", String.valueOf((value + number)));
		editor.commit();

		detail_adapter.notifyDataSetChanged();
	}

	/**
	 * Walks at most five ids forward from mId via getNextId, and returns true as soon as one of
	 * them, mId itself included, is negative. For example, if mId is 10 and the ids ahead are 11,
	 * 12 and -1, it returns true on the fourth check.
	 */
	private boolean needLoad() {
		boolean result = false;
		int id = mId;
		for (int i = 0; i < 5; i++) {
			if (id < 0) {
				result = true;
				break;
			}
			id = detail_adapter.getNextId(id);
		}
		return result;
	}

	/**
	 * Receives the GetArticleIdThread result under "down_article_id". Whatever the result string,
	 * it clears isDownloadingArticleIds so that needLoadMoreArticle can ask again.
	 */
	private Handler mDownHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String data = bundle.getString("down_article_id");
			if (data.equals("success")) {
				isDownloadingArticleIds = false;
			} else {
				isDownloadingArticleIds = false;
			}

		}
	};

	private void downArticle(String city, int start, int rows) {
		GetArticleIdThread thread = new GetArticleIdThread(mDownHandler, this, city, start, rows);
		thread.start();
	}

	/**
	 * A request is made only when no fetch is flagged and needLoad finds the end of the known ids
	 * within five steps. curOffset moves at once, so the next request starts after this block.
	 */
	private void needLoadMoreArticle() {
		if (!isDownloadingArticleIds && needLoad()) {
			downArticle(Diary.getSettingCity(mShare), curOffset, Diary.MORE_ARTICLE_COUNT);
			curOffset += Diary.MORE_ARTICLE_COUNT;
		}
	}

	private void refresh() {
		MobClickCombiner.onEvent(this, "detail");
		// A neighbour id that is not positive disables its arrow. A value of 0 from
		// hasPreviousHaveBody or hasNextHaveBody starts a GetArticleBodyThread for that neighbour,
		// so its body is fetched ahead of a flip.
		int previous_id = detail_adapter.getPreviousId(mId);
		int next_id = detail_adapter.getNextId(mId);

		if (previous_id > 0) {
			detail_previous.setImageResource(R.drawable.arrow_left_icon);
			detail_previous.setEnabled(true);
			if (0 == detail_adapter.hasPreviousHaveBody()) {
				Thread thread = new GetArticleBodyThread(previous_id, Detail.this);
				thread.start();
			}
		} else {
			detail_previous.setImageResource(R.drawable.arrow_left_icon_disabled);
			detail_previous.setEnabled(false);
		}

		if (next_id > 0) {
			detail_next.setImageResource(R.drawable.arrow_right_icon);
			detail_next.setEnabled(true);
			if (0 == detail_adapter.hasNextHaveBody()) {
				Thread thread = new GetArticleBodyThread(next_id, Detail.this);
				thread.start();
			}
		} else {
			detail_next.setImageResource(R.drawable.arrow_right_icon_disabled);
			detail_next.setEnabled(false);
		}

		boolean hasBody = detail_adapter.hasBody();
		// The progress bar is looked up here. The first refresh runs at the end of onCreate, so
		// the bar is assigned before mHandler can hide it.
		detail_progress = (ProgressBar) findViewById(R.id.detail_progress);

		if (hasBody) {
			detail_list.setVisibility(View.VISIBLE);
			detail_progress.setVisibility(View.GONE);
		} else {
			detail_list.setVisibility(View.GONE);
			detail_progress.setVisibility(View.VISIBLE);
			// DetailThread posts its JSON reply to mHandler, which fills the adapter and swaps the
			// progress bar back for the list.
			DetailThread thread = new DetailThread(mHandler, mId);
			thread.start();
		}

		// Re-centres the list and clears isFlipping at the end; until then the touch listener and
		// both arrows start no new slide.
		setFavoriteStatus(false);
		needLoadMoreArticle();
		// Each article opens at its top row, and scrollX returns to the centre position.
		detail_list.setSelection(0);
		detail_list.scrollTo(detailWidth, 0);
		detail_list.setSelected(false);
		detail_list.setPressed(false);
		isFlipping = false;
	}

	/**
	 * Handles the reply for the current article. The progress bar is hidden first, even on
	 * failure. The reply must have message "success" and a data object. author and addresses are
	 * optional and default to "", while site_url, title, body, url and date are required: a
	 * missing one ends in the error toast. Each address is followed by a space, so ["A","B"]
	 * becomes "A B ".
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			detail_progress.setVisibility(View.GONE);
			detail_list.setVisibility(View.VISIBLE);
			Bundle bundle = msg.getData();
			String data = bundle.getString("data");
			try {
				JSONObject jsonObject = new JSONObject(data);
				if (null == jsonObject) {
					UIUtils.displayLongTimeToast(Detail.this, R.string.error_load);
					return;
				}
				String message = jsonObject.getString("message");
				if (!message.equals("success")) {
					return;
				}
				JSONObject jobject = jsonObject.getJSONObject("data");
				int id = jobject.getInt("id");
				String author = "";
				try {
					author = jobject.getString("author");
				} catch (Exception e) {
				}
				String addresses = "";
				try {
					JSONArray array = jobject.getJSONArray("addresses");
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						String address = object.getString("address");
						buffer.append(address + " ");
					}
					addresses = buffer.toString();
				} catch (Exception e) {
				}
				String site_url = jobject.getString("site_url");
				String title = jobject.getString("title");
				String body = jobject.getString("body");
				String url = jobject.getString("url");
				String date = jobject.getString("date");
				detail_adapter.set(id, title, addresses, author, date, body, url, site_url);
				detail_adapter.notifyDataSetChanged();
			} catch (Exception e) {
				UIUtils.displayLongTimeToast(Detail.this, R.string.error_load);
			}
		}
	};

	/**
	 * Per-gesture touch state: the down point, the locked direction, and whether it has been
	 * locked yet.
	 */
	float previousDownX = 0;
	float previousDownY = 0;
	private boolean isVertical = true;
	private boolean isAlreadyChange = false;

	/**
	 * A vertical drift beyond the vertical limit always yields TO_ORIGIN. Otherwise the horizontal
	 * move must pass the horizontal limit, and a neighbour with a positive id must exist on that
	 * side. For example, with a 120 px limit, a move from x=300 to x=100 gives xDiff -200, which
	 * is TO_LEFT if a next id exists and TO_ORIGIN if not.
	 */
	private int calculateTouchEvent(float oldX, float oldY, float newX, float newY) {
		int result = TO_ORIGIN;

		float xDiff = newX - oldX;
		float yUnavailable = UIUtils.dip2Px(this, unavailableVerticalFloat);
		if (Math.abs(oldY - newY) > yUnavailable) {
			return result;
		}
		float xAvailable = UIUtils.dip2Px(this, availableHorizontalFloat);

		if (xDiff > xAvailable) {
			int previousId = detail_adapter.getPreviousId(mId);
			if (previousId <= 0) {
				result = TO_ORIGIN;
			} else {
				result = TO_RIGHT;
			}
		} else if (xDiff < -xAvailable) {
			int nextId = detail_adapter.getNextId(mId);
			if (nextId <= 0) {
				result = TO_ORIGIN;
			} else {
				result = TO_LEFT;
			}
		} else {
			result = TO_ORIGIN;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail);
		WindowManager winManager = getWindowManager();
		Display display = winManager.getDefaultDisplay();
		detailWidth = display.getWidth();
		changeLength = UIUtils.dip2Px(this, 27);

		Intent intent = getIntent();
		// The id defaults to -1 when the caller gives none. curOffset continues from the number of
		// ids the caller has already loaded.
		mId = intent.getIntExtra("id", -1);
		mIdList = intent.getIntArrayExtra("id_list");
		mShare = getSharedPreferences("diary_setting", Context.MODE_PRIVATE);
		curOffset = intent.getIntExtra("currentTotalListNum", 0);

		detail_adapter = new DetailAdapter(this, mId, mIdList);
		detail_list = (ListView) findViewById(R.id.detail_list);
		// A ColorDrawable of 0 is fully transparent, so touched rows show no highlight.
		detail_list.setSelector(new ColorDrawable(0));
		detail_list.setSelected(false);
		detail_list.setAdapter(detail_adapter);
		// Starts at the centre position, so that dragging either way has room to scroll.
		detail_list.scrollTo(detailWidth, 0);
		detail_list.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each press records its origin and counts as vertical until a move locks the
				// direction.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					previousDownX = event.getX();
					previousDownY = event.getY();
					isVertical = true;
				}
				// The direction is fixed once per gesture, when the larger of the two deltas first
				// passes changeLength. ACTION_UP clears the lock for the next gesture.
				if (event.getAction() == MotionEvent.ACTION_MOVE && !isAlreadyChange) {
					float xDiff = Math.abs(event.getX() - previousDownX);
					float yDiff = Math.abs(event.getY() - previousDownY);

					if (xDiff > yDiff && xDiff > changeLength) {
						isVertical = false;
						isAlreadyChange = true;
					} else if (xDiff < yDiff && yDiff > changeLength) {
						isVertical = true;
						isAlreadyChange = true;
					}
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE && (!isVertical) && (!isFlipping)) {
					// The list follows the finger: scrollX = detailWidth + (downX - x), so
					// dragging left raises scrollX toward the next article.
					detail_list.scrollTo((int) (previousDownX - event.getX()) + detailWidth, 0);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					isAlreadyChange = false;
				}

				// When a horizontal gesture is released, it either springs back or starts the
				// slide to the chosen side.
				if (!isVertical && !isFlipping) {
					float newX = event.getX();
					float newY = event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						int result = calculateTouchEvent(previousDownX, previousDownY, newX, newY);
						if (result == TO_ORIGIN) {
							detail_list.scrollTo(detailWidth, 0);
						} else if (result == TO_RIGHT) {
							showPreviousPage();
							return false;
						} else if (result == TO_LEFT) {
							showNextPage();
							return false;
						}
					}
				}
				// Horizontal gestures are consumed so the list does not also scroll vertically;
				// vertical ones pass through to the ListView.
				return isVertical ? false : true;
			}
		});

		TextView detail_title = (TextView) findViewById(R.id.detail_title);
		detail_title.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the title jumps the list to its top. Returning false leaves the touch
				// to the title's normal handling.
				detail_list.setSelection(0);
				return false;
			}
		});

		TextView detail_back = (TextView) findViewById(R.id.detail_back);
		detail_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Detail.this.finish();
			}
		});

		detail_previous = (ImageView) findViewById(R.id.detail_previous);
		detail_previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousPage();
			}
		});

		detail_next = (ImageView) findViewById(R.id.detail_next);
		detail_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextPage();
			}
		});

		mAddFontSize = (Button) findViewById(R.id.big_font_imageview);
		mAddFontSize.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				MobClickCombiner.onEvent(getApplicationContext(), "add font size");
				changeFontSize(1);
			}
		});

		mReduceFontSize = (Button) findViewById(R.id.small_font_imageview);
		mReduceFontSize.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				MobClickCombiner.onEvent(getApplicationContext(), "reduce font size");
				changeFontSize(-1);
			}
		});

		mFavoriteImage = (ImageView) findViewById(R.id.favorite_imageview);
		mFavoriteImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				MobClickCombiner.onEvent(getApplicationContext(), "favorite");
				// Toggling is done by the adapter. setFavoriteStatus(true) then reads the new
				// state back and shows a toast.
				detail_adapter.setFavorite(mId);
				setFavoriteStatus(true);
			}
		});

		mLinkImage = (ImageView) findViewById(R.id.link_imageview);
		mLinkImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showListDlg(R.array.link_detail, R.string.choice_link);
			}
		});

		mShareImage = (ImageView) findViewById(R.id.share_imageview);
		mShareImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MobClickCombiner.onEvent(getApplicationContext(), "share");
				setShare();
			}
		});
		refresh();
	}

	/**
	 * A favorite value of 1 shows the "on" icon and anything else the "off" icon; the toast
	 * appears only when isTipShow is true.
	 */
	private void setFavoriteStatus(boolean isTipShow) {
		int favorite = detail_adapter.getFavorite();
		if (1 == favorite) {
			if (isTipShow) {
				Toast.makeText(this, R.string.info_favorite_on, Toast.LENGTH_SHORT).show();
			}
			mFavoriteImage.setImageResource(R.drawable.favorite_on);
		} else {
			if (isTipShow) {
				Toast.makeText(this, R.string.info_favorite_off, Toast.LENGTH_SHORT).show();
			}
			mFavoriteImage.setImageResource(R.drawable.favorite_off);
		}
	}

	/**
	 * Shares site_url when it is non-empty and falls back to url otherwise. The text is the share
	 * prefix, the title, a comma, then that url.
	 */
	private void setShare() {
		Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
		sendMailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String url = "";
		if (detail_adapter.getSiteUrl() != null && detail_adapter.getSiteUrl().length() > 0) {
			url = detail_adapter.getSiteUrl();
		} else {
			url = detail_adapter.getUrl();
		}
		sendMailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.info_share_prefix) + detail_adapter.getTitle() + "," + url);
		sendMailIntent.setType("text/plain");
		Intent intent = Intent.createChooser(sendMailIntent, getResources().getString(R.string.share));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Items come from the string array resource, and the index of the tapped item goes to
	 * chooseLink.
	 */
	private void showListDlg(int idsId, int titleId) {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		builder.setItems(idsId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				chooseLink(which);
			}
		});
		builder.show();
	}

	/**
	 * Index 0 opens the article url as the src parameter of a fixed gateway address; index 1 opens
	 * the article url directly.
	 */
	private void chooseLink(int index) {
		String url = "";
		switch (index) {
		case 0: {
			url = "http://gate.baidu.com/tc?src=" + detail_adapter.getUrl();
			MobClickCombiner.onEvent(getApplicationContext(), "link to moblie page");
			break;
		}
		case 1: {
			url = detail_adapter.getUrl();
			MobClickCombiner.onEvent(getApplicationContext(), "link to original page");
			break;
		}
		default: {
			break;
		}
		}
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Slides scrollX down to 0 in 30 px steps on a worker thread, then asks showPageHandler to
	 * load the previous article. isFlipping blocks a second start until refresh clears it.
	 */
	private void showPreviousPage() {
		if (!isFlipping) {
			isFlipping = true;
			new Thread() {
				@Override
				public void run() {
					super.run();
					while (detail_list.getScrollX() > 0) {
						Message msg = new Message();
						// Target = scrollX - 30, but never below 0; for example, scrollX 10 gives
						// 0, which ends the loop once the main thread has applied it.
						msg.what = detail_list.getScrollX() - DETAIL_TRANS_LENGTH > 0 ? detail_list.getScrollX() - DETAIL_TRANS_LENGTH
								: 0;
						translateListViewHandler.sendMessage(msg);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Message msg = new Message();
					msg.what = TO_RIGHT;
					showPageHandler.sendMessage(msg);
				};
			}.start();
		}
	}

	/**
	 * Mirrors showPreviousPage toward 2 * detailWidth. With a width of 480, targets run 510, 540 …
	 * 960, and the last step is clamped to 960.
	 */
	private void showNextPage() {
		if (!isFlipping) {
			isFlipping = true;
			new Thread() {
				@Override
				public void run() {
					while (detail_list.getScrollX() < 2 * detailWidth) {
						Message msg = new Message();
						msg.what = detail_list.getScrollX() + DETAIL_TRANS_LENGTH < 2 * detailWidth ? detail_list.getScrollX()
								+ DETAIL_TRANS_LENGTH : 2 * detailWidth;
						translateListViewHandler.sendMessage(msg);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Message msg = new Message();
					msg.what = TO_LEFT;
					showPageHandler.sendMessage(msg);
				};
			}.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Unknown item ids return false, so the framework can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.setting: {
			startActivity(new Intent(Detail.this, Setting.class));
			break;
		}
		case R.id.feed_back: {
			startActivity(new Intent(Detail.this, Feedback.class));
			break;
		}
		case R.id.about_99fang: {
			startActivity(new Intent(Detail.this, About.class));
			break;
		}
		default: {
			result = false;
			break;
		}
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobClickCombiner.onResume(this);
		// The list is redrawn each time the activity comes back to the foreground.
		detail_adapter.notifyDataSetChanged();
	}

	/**
	 * The list's current horizontal offset, returned as a float.
	 */
	public float getDetailListScrollX() {
		return detail_list.getScrollX();
	}

	/**
	 * True when the last flip that passed the network check went to the next article.
	 */
	public boolean isLeft() {
		return isLeft;
	}
}
