/*
 * Hosts an in-app browser with back, forward, home and close controls and a progress bar. Every
 * navigation, including links clicked in the page, goes through loadClickUrl, which sends
 * START_LOAD and then loads the URL on the UI thread. The chrome client turns page progress into
 * handler messages that move the progress bar, and FINISH_LOAD refreshes the back/forward icons.
 * mHandler is created after the first load is started, so senders check it for null and the first
 * START_LOAD can be skipped.
 */
package com.draratia.android.diary.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratia.android.diary.R;

public class WebViewActivity extends Activity {

	protected static final String TAG = "WebViewActivity";

	private WebView mWebView;

	private ProgressBar mProgressBar;

	private ImageView mGoBack;

	private ImageView mGoForward;

	private TextView mReturnApp;

	private ImageView mReturnHome;

	public static final String LOADING_PROGRESS = "loading_progress";

	/**
	 * 开始加载
	 */
	public static final int START_LOAD = 0;

	
	/**
	 * 完成加载
	 */
	public static final int FINISH_LOAD = 1;

	
	private Handler mHandler;

	private void init() {
		mGoBack = (ImageView) findViewById(R.id.go_previous);
		mGoForward = (ImageView) findViewById(R.id.go_next);
		mReturnApp = (TextView) findViewById(R.id.webview_back);
		mReturnHome = (ImageView) findViewById(R.id.return_home);
		mProgressBar = (ProgressBar) findViewById(R.id.web_view_progressbar);
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Returning true keeps clicked links inside this WebView, loaded through loadClickUrl.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadClickUrl(WebViewActivity.this, view, url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// At 100% an extra FINISH_LOAD goes out before the progress message so the
				// navigation icons are refreshed.
				if (progress == 100 && mHandler != null) {
					mHandler.sendEmptyMessage(FINISH_LOAD);
				}
				// The progress message keeps the default what of 0, which equals START_LOAD, so
				// the handler also runs that case for it.
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt(LOADING_PROGRESS, progress);
				message.setData(bundle);
				if (mHandler != null) {
					mHandler.sendMessage(message);
				}
				super.onProgressChanged(view, progress);
			}
		});
		mWebView.getSettings().setBuiltInZoomControls(true);
        
		initImageButtonEvent();
	}

	private void initImageButtonEvent() {
		// 刷新下GO按钮状态
		refreshGoButtonStatus();

		mGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});

		mGoForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}
		});

		mReturnApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.this.finish();
			}
		});
		
		mReturnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadClickUrl(WebViewActivity.this, mWebView, "http://m.housing.example");
			}
		});

	}

	private void loadClickUrl(final Context context, final WebView view,
			final String url) {
		// The load is started from a new thread only to post START_LOAD; the URL itself is loaded
		// on the UI thread through runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(START_LOAD);
				}
				((WebViewActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							view.loadUrl(url);
						} catch (Exception e) {
						}
					}
				});
			}
		}.start();
	}

	private void refreshGoButtonStatus() {
		// 刷新下GO按钮状态
		if (mWebView.canGoBack()) {
			mGoBack.setImageResource(R.drawable.arrow_left_icon);
		} else {
			mGoBack.setImageResource(R.drawable.arrow_left_icon_disablled);
		}
		if (mWebView.canGoForward()) {
			mGoForward.setImageResource(R.drawable.arrow_right_icon);
		} else {
			mGoForward.setImageResource(R.drawable.arrow_right_icon_disabled);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_view);

		init();

		loadClickUrl(this, mWebView, "http://m.housing.example");
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case START_LOAD:
						// Also reached by every progress message (what 0): the bar is reset to 0
						// and shown, then set to the bundled value below.
						mProgressBar.setProgress(START_LOAD);
						mProgressBar.setVisibility(View.VISIBLE);
						break;
					case FINISH_LOAD:
						// 重新刷新下GO按钮状态
						refreshGoButtonStatus();
						mProgressBar.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
				// FINISH_LOAD carries no bundle value, so progress reads 0 and changes nothing;
				// e.g. a progress of 40 sets the bar to 40, while 100 hides it again after the
				// START_LOAD case showed it.
				Bundle bundle = msg.getData();
				int progress = bundle.getInt(LOADING_PROGRESS);
				if (progress > START_LOAD && 100 > progress) {
					mProgressBar.setProgress(progress);
				} else if (100 == progress) {
					mProgressBar.setVisibility(View.GONE);
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first and closes the activity only when there is
		// none; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
