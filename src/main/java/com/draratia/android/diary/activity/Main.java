/*
 * The main tabbed screen, holding the recent, favorite, search and more views in a StyleTabHost.
 * At startup onCreate checks for updates, fetches the server city list at most once per calendar
 * day, may offer a home-screen shortcut and asks for new feedback replies. Results from the
 * background come back through two Handlers (update notes and city list) and the listener
 * callbacks updateFinish and newReplyFound. Both of those can mark the more tab with a "new"
 * marker through setTabMessage. Preference flags such as the last update check time, the refresh
 * flag, the shortcut sign and the already-launched flag decide which steps run.
 */
package com.draratia.android.diary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.feedback.FeedbackHandler;
import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.common.ui.tab.StyleTab;
import com.draratia.android.common.ui.tab.StyleTabHost;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.PreferenceUtils;
import com.draratia.android.diary.R;
import com.draratia.android.diary.thread.AnswerFeedBackThread;
import com.draratia.android.diary.thread.GetCityListThread;
import com.draratia.android.diary.thread.UpdateThread;
import com.draratia.android.diary.ui.FavoriteView;
import com.draratia.android.diary.ui.MoreView;
import com.draratia.android.diary.ui.RecentView;
import com.draratia.android.diary.ui.SearchView;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity implements UpdateThread.UpdateListener, FeedbackHandler.FeedbackHandleListener {

	/**
	 * Lets onResume tell the first showing, which keeps the fade animation from onCreate, apart
	 * from later resumes.
	 */
	private boolean firstShow = true;

	/**
	 * Stored under "sign" once the shortcut offer has run, so the offer is not repeated while the
	 * stored value stays equal to it.
	 */
	private final int shortcutSign = 3;

	private final String KEY_LAST_CHECK = "last_check";
	private final String KEY_WHATS_NEW = "whats_new";
	private final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	private RecentView recentView;
	private FavoriteView favoriteView;
	private SearchView searchView;
	private MoreView moreView;

	private AlertDialog progressDialog;

	private String mUpdateInfo;

	private boolean existShortCut = false;

	/**
	 * Built with no adapter and this activity as listener, so a found reply reaches newReplyFound.
	 */
	private final FeedbackHandler feedbackHandler = new FeedbackHandler(this, null, "feedBackNum",this);

	/**
	 * If a newer version is already known, the method marks it, sets the more tab marker, counts a
	 * prompt and loads the what's-new text for mUpdateHandler. Otherwise it runs a fresh
	 * UpdateThread check only when the last one was over two days ago. 2*24*60*60*1000 is
	 * 172,800,000 ms. A missing KEY_LAST_CHECK reads as 0, so the first run always checks.
	 */
	private void autoUpdateVersion() {
		if (UIUtils.isNetworkAvailable(this)) {
			if (UpdateThread.needUpdate(this)) {
				PreferenceUtils.setNewVersion(this, true);
				setTabMessage(Diary.MORE_VIEW_POSITION, "new");
				PreferenceUtils.addShowWeekPromptNum(this);
				new Thread() {
					public void run() {
						UpdateThread.getWhatsNew(mUpdateHandler);
					};
				}.start();
			} else {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Main.this);
				long lastCheck = preferences.getLong(KEY_LAST_CHECK, 0);
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastCheck > 2 * 24 * 60 * 60 * 1000l) {
					// The time is saved before the check starts, so a failed check still waits
					// another two days.
					preferences.edit().putLong(KEY_LAST_CHECK, currentTime).commit();
					new UpdateThread(Main.this, Main.this, false).start();
				}
			}
		}
	}

	@Override
	public void newReplyFound() {
		// Returns early until the already-launched flag is set, which happens in onStop, so no
		// reply prompt appears during the very first session.
		if(!PreferenceUtils.checkAppAlreadyLaunch(this)){
			return;
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.feedback_prompt)
		.setMessage(R.string.feedback_prompt_content)
		.setPositiveButton(R.string.feedback_prompt_see, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent=new Intent(Main.this, Feedback.class);
				startActivity(intent);
			}
		}).setNegativeButton(R.string.feedback_prompt_cancle, null)
		.show();
		// The new-feedback flag and the more tab marker are set even when the user dismisses the
		// dialog.
		PreferenceUtils.setNewFeedbackStatus(this, true);
		setTabMessage(Diary.MORE_VIEW_POSITION, "new");
		PreferenceUtils.addShowWeekPromptNum(this);
	}
	private void getFeedBackPrompt(){
		String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		new AnswerFeedBackThread(Main.this, feedbackHandler, deviceId).start();
	}

	private final Handler mUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Expects the JSON text under the "data" key. Any parse failure is caught below and no
			// dialog is shown.
			Bundle data = msg.getData();
			String response = data.getString("data");
			try {
				JSONObject json = new JSONObject(response);
				if (json != null) {
					mUpdateInfo = json.getString(KEY_WHATS_NEW);
					// The regex matches a literal backslash followed by n. For example the text
					// a\nb (four characters) becomes the parts "a" and "b", which are joined back
					// as "a", a line break and "b". The limit of -1 keeps trailing empty parts, so
					// a trailing \n still yields a final line break.
					String[] s = mUpdateInfo.split("\\\\n", -1);
					int n = s.length;
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < n - 1; i++) {
						sb.append(s[i]).append("\n");
					}
					// split always returns at least one element, so s[n - 1] exists even when the
					// text has no separators.
					sb.append(s[n - 1]);

					new AlertDialog.Builder(Main.this).setTitle(getResources().getString(R.string.update_info))
							.setMessage(" " + sb.toString())
							.setPositiveButton(getResources().getString(R.string.label_update),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											View toDialog = LayoutInflater.from(Main.this).inflate(
													R.layout.progress_content, null);
											TextView progressDialogContentText = (TextView) toDialog
													.findViewById(R.id.progressdialog_content_text);
											progressDialogContentText.setText(getString(R.string.info_updating));
											// Not cancelable, so it stays up until it is dismissed
											// here or in updateFinish.
											progressDialog = new AlertDialog.Builder(Main.this).setView(toDialog)
													.setCancelable(false).show();
											try {
												Uri uri = Uri
														.parse("market://search?q=pname:com.draratia.android.diary");
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(intent);
												progressDialog.dismiss();
											} catch (Exception e) {
												// Reached when starting the store view throws. The
												// fallback UpdateThread then reports through
												// updateFinish, which dismisses this progress
												// dialog.
												new UpdateThread(Main.this, Main.this, true).start();
											}

										}
									}).setNegativeButton(getResources().getString(R.string.label_cancel), null)
							.show();
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void updateFinish(final boolean hasNewVersion) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				StringUtils.e("Main", "" + hasNewVersion);
				if (!hasNewVersion) {
					Toast.makeText(Main.this, Main.this.getResources().getString(R.string.update_fail), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity causes the recent, favorite and search views to reload.
		refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(R.style.FadeIn);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// StyleTabHost
		StyleTabHost styleTabHost = (StyleTabHost) findViewById(R.id.tab_host);
		recentView = (RecentView) findViewById(R.id.recent_tab);
		favoriteView = (FavoriteView) findViewById(R.id.favorite_tab);
		searchView = (SearchView) findViewById(R.id.search_tab);
		moreView = (MoreView) findViewById(R.id.more_tab);

		styleTabHost.addTab(new StyleTab(getString(R.string.recent_diary), R.drawable.home_icon_on,
				R.drawable.home_icon_off, recentView));
		styleTabHost.addTab(new StyleTab(getString(R.string.my_favorite), R.drawable.star_icon_on,
				R.drawable.star_icon_off, favoriteView));
		styleTabHost.addTab(new StyleTab(getString(R.string.diary_search), R.drawable.search_icon_on,
				R.drawable.search_icon_off, searchView));
		styleTabHost.addTab(new StyleTab(getString(R.string.more), R.drawable.more_icon_on, R.drawable.more_icon_off,
				moreView));
		styleTabHost.setNewMessageIcon(R.drawable.new_message_icon);
		styleTabHost.invalidate();

		MobClickCombiner.onError(this);

		autoUpdateVersion();

		getServerCityList();
		// The shortcut offer is skipped on the very first launch, because the launch flag is only
		// written in onStop.
		if(PreferenceUtils.checkAppAlreadyLaunch(this)){
			createShortcut();
		}
		getFeedBackPrompt();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ignoring repeated events keeps a held back key from stacking dialogs. The activity
		// finishes only through the confirm button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.info_confirm_to_exit);
			builder.setTitle(R.string.tip);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Main.this.finish();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = false;

		switch (item.getItemId()) {
		case R.id.setting:
			startActivity(new Intent(this, Setting.class));
			rtn = true;
			break;
		case R.id.feed_back:
			startActivity(new Intent(this, Feedback.class));
			rtn = true;
			break;
		case R.id.about_99fang:
			startActivity(new Intent(this, About.class));
			rtn = true;
			break;
		default:
			rtn = false;
			break;
		}

		return rtn;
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

		if (!firstShow) {
			getWindow().setWindowAnimations(android.R.style.Animation_Activity);
		}
		firstShow = false;
		// "refresh" defaults to true, so the city button is rebuilt on the first resume and the
		// flag is then cleared.
		SharedPreferences preferences = getSharedPreferences("refresh", Context.MODE_PRIVATE);
		if (preferences.getBoolean("refresh", true)) {
			recentView.refreshCityButton();
			preferences.edit().putBoolean("refresh", false).commit();
		}
		refresh();
		moreView.refresh();

	}

	private void refresh() {
		recentView.refresh();
		favoriteView.refresh();
		searchView.refresh();
	}

	@Override
	protected void onStop() {
		// Marks that the app has run once. newReplyFound and onCreate read this flag on later
		// launches.
		PreferenceUtils.setAppAlreadyLaunch(this);
		super.onStop();
	}

	public void setTabMessage(int tabIdx, String style) {
		StyleTabHost styleTabHost = (StyleTabHost) findViewById(R.id.tab_host);
		styleTabHost.setMessage(tabIdx, style);
		// The more view is refreshed so it reflects the preference flags set together with the tab
		// marker.
		moreView.refresh();
	}

	private void createShortcut() {
		try {
			SharedPreferences cfgPrefs = getSharedPreferences(getString(R.string.app_name) + "diary",
					Context.MODE_PRIVATE);
			int sign = cfgPrefs.getInt("sign", -1);

			// The dialog shows only when the launcher lists no shortcut titled with the app name
			// and the stored sign (default -1) differs from shortcutSign.
			if (!isInstallShortcut() && shortcutSign != sign) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.info_confirm_add_shortcut);
				builder.setTitle(R.string.tip);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (!existShortCut) {
							installShortcut();
						}
						MobClickCombiner.onEvent(Main.this, "createshortcut", "yes");
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MobClickCombiner.onEvent(Main.this, "createshortcut", "no");
					}
				});
				builder.create().show();
			}

			// The sign is written whether or not the dialog was shown or answered, so the offer
			// appears at most once per stored value.
			SharedPreferences.Editor editor = this.getSharedPreferences(getString(R.string.app_name) + "diary",
					Context.MODE_WORLD_READABLE).edit();
			editor.putInt("sign", shortcutSign);
			editor.commit();

		} catch (Exception e) {
		}
	}

	private void installShortcut() {
		// Set before broadcasting so a second confirm in the same activity instance does not send
		// another install request.
		existShortCut = true;
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		Intent intent = new Intent();
		// The shortcut opens Splash, not Main.
		ComponentName comp = new ComponentName(this, Splash.class);
		intent.setComponent(comp);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		sendBroadcast(shortcut);
	}

	private boolean isInstallShortcut() {
		final String uriStr = "content://" + "com.android.launcher.settings";
		Uri contentUri = Uri.parse(uriStr + "/favorites?notify=true");

		// Matches launcher favorites whose title equals the app name. A null cursor, for example
		// when the provider is absent, counts as no shortcut.
		Cursor c = getContentResolver().query(contentUri, new String[] { "title" }, "title=?",
				new String[] { getString(R.string.app_name) }, null);
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		}
		if (c != null) {
			c.close();
		}
		return false;
	}

	private void getServerCityList() {
		// The check also records today's date, so only the first call each day starts the fetch.
		if (!checkTodayAlreadyUpdate()) {
			new GetCityListThread(mCityListHandler).start();
		}
	}

	private final Handler mCityListHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String response = data.getString("data");
			try {
				JSONObject json = new JSONObject(response);
				// Expects "message" equal to "success" and a "data" array of city names. A parse
				// error stops the loop, and cities added before it stay in the list.
				if (json.getString("message").equals("success")) {
					JSONArray cityList = json.getJSONArray("data");
					int n = cityList.length();
					if (cityList != null) {
						for (int i = 0; i < n; ++i) {
							PreferenceUtils.addNewCityToList(Main.this, cityList.getString(i));
						}
					}
				}
			} catch (Exception e) {

			}

		}
	};

	private boolean checkTodayAlreadyUpdate() {
		boolean alreadyUpdate = true;
		String recordDate = PreferenceUtils.getLastCheckCityListTime(this);
		long now = System.currentTimeMillis();
		Date today = new Date(now);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// The dates are compared as yyyy-MM-dd text, so a new calendar day triggers the fetch even
		// if less than 24 hours have passed. The date is stored before the fetch, so a failed
		// fetch is not retried that day.
		if (!df.format(today).equals(recordDate)) {
			alreadyUpdate = false;
			PreferenceUtils.setLastCheckCityListTime(this, df.format(today));
		}
		return alreadyUpdate;
	}

}
