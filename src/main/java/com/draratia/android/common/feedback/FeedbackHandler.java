/*
 * Parses a JSON reply carried in a Message bundle under "data" and loads its entries into the
 * adapter. When the reply's message is "success", it resets the adapter to the array length, adds
 * each entry, and counts the entries with non-empty answers. That count is compared with the one
 * stored in default SharedPreferences under mKeyFeedbackNum; a higher count is saved and the
 * listener is told. All exceptions are swallowed, and the finally block sorts and refreshes the
 * adapter whether or not parsing worked.
 */
package com.draratia.android.common.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackHandler extends Handler {
	public static final String HANDLER_DATA_KEY = "data";
	public static final String JSON_ANSWER = "answer";
	public static final String JSON_ANSWER_TIME = "answer_time";
	public static final String JSON_DATA_KEY = "data";
	public static final String JSON_ID_KEY = "id";
	public static final String JSON_MESSAGE_KEY = "message";
	public static final String JSON_MESSAGE_SUCCESS = "success";
	public static final String JSON_QUESTION = "question";
	public static final String JSON_QUESTION_TIME = "question_time";
	
	public interface FeedbackHandleListener{
		public void newReplyFound();
	}
	
	private final FeedbackAdapter mFeedBackAdapter;
	private final Context mContext;
	private final String mKeyFeedbackNum;
	private final FeedbackHandleListener mListener;

	public FeedbackHandler(Context context, FeedbackAdapter feedBackAdapter, String keyFeedbackNum, FeedbackHandleListener listener) {
		super();
		this.mContext = context;
		this.mFeedBackAdapter = feedBackAdapter;
		this.mKeyFeedbackNum = keyFeedbackNum;
		this.mListener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		String strData = bundle.getString(HANDLER_DATA_KEY);
		try {
			JSONObject jsonObject = new JSONObject(strData);
			// A reply whose message isn't "success" changes nothing here, though the finally block
			// still re-sorts and refreshes the adapter.
			if (jsonObject != null && jsonObject.getString(JSON_MESSAGE_KEY).equals(JSON_MESSAGE_SUCCESS)) {
				JSONArray jsonArray = jsonObject.getJSONArray(JSON_DATA_KEY);
				int length = jsonArray.length();
				if (null != mFeedBackAdapter) {
					mFeedBackAdapter.setListNumber(length);
				}
				
				int numAnswer = 0;
				// If any entry lacks a key, the loop stops there and earlier entries stay added;
				// getCount then shows only those entries and not the full array length.
				for (int i = 0; i < length; i ++) {
					JSONObject tmpJsonObject = jsonArray.getJSONObject(i);
					int id = tmpJsonObject.getInt(JSON_ID_KEY);
					String question = tmpJsonObject.getString(JSON_QUESTION);
					String questionTime = tmpJsonObject.getString(JSON_QUESTION_TIME);
					String answer = tmpJsonObject.getString(JSON_ANSWER);
					String answerTime = tmpJsonObject.getString(JSON_ANSWER_TIME);
					if (null != mFeedBackAdapter) {
						mFeedBackAdapter.addItem(id, question, answer, questionTime, answerTime);
					}
					if (answer.length() > 0) {
						numAnswer ++;
					}
				}
				
				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				int numSavedAnswer = defaultSharedPreferences.getInt(mKeyFeedbackNum, 0);
				// Only a rise triggers the update: with 2 stored and 3 answered entries in the
				// reply, 3 is saved and newReplyFound is called. A lower count leaves the stored
				// value as it is.
				if (numSavedAnswer < numAnswer) {
					SharedPreferences.Editor editor = defaultSharedPreferences.edit();
					editor.putInt(mKeyFeedbackNum, numAnswer);
					editor.commit();
					if(mListener != null){
						mListener.newReplyFound();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// Runs after success and after any exception.
			if (null != mFeedBackAdapter) {
				mFeedBackAdapter.sortFeedbackInfo();
				mFeedBackAdapter.notifyDataSetChanged();
			}
		}
	}
}
