/*
 * Shows an about screen with the app's version, a button that opens WebViewActivity, a button that
 * shares a plain-text recommendation through an ACTION_SEND chooser, and a back label that closes
 * the activity. onCreate inflates the layout before initUI looks up the views. Creation, pause and
 * resume are each reported to MobClickCombiner.
 */
package com.draratia.android.diary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;

public class About extends Activity implements OnClickListener {
	private Button visitButton = null;
	private Button shareButton = null;

	/**
	 * Must run after setContentView, because findViewById only finds views in the inflated layout;
	 * a null result here would fail at the first setOnClickListener call.
	 */
	private void initUI() {
		visitButton = (Button) findViewById(R.id.visit_website_button);
		visitButton.setOnClickListener(this);
		shareButton = (Button) findViewById(R.id.share_to_friends_button);
		shareButton.setOnClickListener(this);

		TextView versionText = (TextView) findViewById(R.id.about_version_text);
		// The version string resource is a format pattern, and the version name from
		// Diary.getVersionName fills its placeholder.
		versionText.setText(String.format(getString(R.string.info_about_version_info), Diary.getVersionName(this)));

		TextView textview = (TextView) findViewById(R.id.about_back);
		textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				About.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// One listener serves both buttons, so the clicked view is matched against the stored
		// references; a click from any other view does nothing.
		if (visitButton.equals(v)) {
			startActivity(new Intent(About.this, WebViewActivity.class));
		} else if (shareButton.equals(v)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The same recommendation text goes under both the "body" key and EXTRA_TEXT, so a
			// receiving app that reads either key gets it.
			intent.putExtra("body", getString(R.string.info_recommend_text));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.info_recommend_text));
			intent.setType("text/plain");
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		MobClickCombiner.onEvent(this, "about");
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	}

}
