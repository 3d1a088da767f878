/*
 * A feedback screen where the user types a message, submits it in the background and sees a list
 * of earlier questions with their answers. initUI wires the back and submit buttons, binds the
 * answer list to its adapter and starts the first answer load. Submitting shows a cancelable
 * progress dialog and starts a FeedbackThread with this activity as its listener. The thread
 * reports back through finishFeedback, which clears the input and reloads the answers. Cancelling
 * the dialog calls stopFeedback on whichever thread is stored in the shared field.
 */
package com.draratia.android.diary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.feedback.FeedbackAdapter;
import com.draratia.android.common.feedback.FeedbackHandler;
import com.draratia.android.common.feedback.FeedbackThread;
import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;
import com.draratia.android.diary.thread.AnswerFeedBackThread;

public class Feedback extends Activity implements FeedbackThread.FeedbackListener {

	/**
	 * Holds the most recently started submit thread and is replaced on every submit, so
	 * stopFeedback only reaches the latest one.
	 */
	private FeedbackThread thread;
	private FeedbackAdapter feedBackAdapter;
	private FeedbackHandler handler;

	/**
	 * Created on each submit and dismissed in finishFeedback; the field keeps only the latest
	 * dialog.
	 */
	private AlertDialog progressDialog;

	private void initUI() {
		// Declared final so the submit listener below can read the text box when it is clicked.
		final TextView contentView = (TextView) Feedback.this.findViewById(R.id.feedbackarea);
		TextView back = (TextView) findViewById(R.id.feedback_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Feedback.this.finish();
			}
		});

		TextView submit = (TextView) findViewById(R.id.feedback_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String feedbackContent = contentView.getText().toString();
				// Checks run in order: empty text is rejected before the network check, and
				// nothing is sent or shown as progress unless both pass.
				if (StringUtils.isEmpty(feedbackContent)) {
					UIUtils.displayToast(Feedback.this, R.string.error_can_not_be_empty);
				} else if (!UIUtils.isNetworkAvailable(Feedback.this)) {
					UIUtils.displayLongTimeToast(Feedback.this, R.string.info_network_unavailable);
				} else {
					View toDialog = LayoutInflater.from(Feedback.this).inflate(R.layout.progress_content,
							null);
					TextView progressDialogContentText = (TextView) toDialog
							.findViewById(R.id.progressdialog_content_text);
					progressDialogContentText.setText(R.string.submitting);
					// Both the Cancel button and a general cancel (setCancelable(true), for
					// example the back key) go through stopFeedback, so either way ends the
					// running submit.
					progressDialog = new AlertDialog.Builder(Feedback.this).setView(toDialog).setCancelable(true)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									stopFeedback();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									stopFeedback();
								}
							}).show();

					String version = Diary.getVersionName(Feedback.this);
					String subject = getString(R.string.app_name);
					// Passing this activity as the listener is what routes completion to
					// finishFeedback.
					thread = new FeedbackThread(Feedback.this, Feedback.this, feedbackContent, version,
							"Diary", subject);
					thread.start();
				}

			}
		});

		// Each row shows a question and its answer, with the no_answer string used as the answer
		// text.
		feedBackAdapter = new FeedbackAdapter(getApplicationContext(), R.layout.feedback_row,
				R.id.feedback_question_textview, R.id.feedback_answer_textview, getString(R.string.no_answer));
		ListView feedBackList = (ListView) findViewById(R.id.feedbackList);
		feedBackList.setAdapter(feedBackAdapter);
		feedBackList.setVerticalScrollBarEnabled(false);
		feedBackList.setClickable(false);
		
		// The handler fills the adapter from results posted by AnswerFeedBackThread, using the
		// "feedBackNum" key.
		handler=new FeedbackHandler(getApplicationContext(), feedBackAdapter,"feedBackNum", null);
		// Answers are fetched by device ID as soon as the screen is built, so earlier replies
		// appear without a submit.
		new AnswerFeedBackThread(this, handler,((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()).start();
		
	}

	@Override
	public void finishFeedback() {
		// The listener is called from the worker thread, so the dialog, toast and text changes are
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				UIUtils.displayLongTimeToast(Feedback.this, R.string.info_feedback_success);
				TextView contentText = (TextView) Feedback.this.findViewById(R.id.feedbackarea);
				contentText.setText("");
				// Reloads the answer list after a successful submit so the new question shows up.
				new AnswerFeedBackThread(Feedback.this, handler,((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()).start();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		MobClickCombiner.onEvent(this, "feedback");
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

	/**
	 * Does nothing if no submit has started yet; otherwise it only flags the stored thread to
	 * stop.
	 */
	public void stopFeedback() {
		if (thread != null) {
			thread.setStop();
		}
	}

}
