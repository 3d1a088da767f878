/*
 * Holds feedback entries, each a question and an answer with their times, and serves them as rows
 * to a list view. A caller first calls setListNumber to empty the list and set the expected count,
 * then calls addItem once per entry, then sortFeedbackInfo and notifyDataSetChanged;
 * FeedbackHandler follows this order. getView inflates the row layout named by id and fills the
 * two text views with HTML text followed by a colored time.
 */
package com.draratia.android.common.feedback;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FeedbackAdapter extends BaseAdapter {
	/**
	 * Sorts entries by descending mId: for ids 3 and 7, compare(3, 7) returns 1, so 7 is placed
	 * before 3.
	 */
	private class FeedbackComparator implements Comparator<FeedbackInfo> {
		public int compare(FeedbackInfo b1, FeedbackInfo b2) {
			if (b1.mId < b2.mId) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Data for one row; the two time fields hold the shortened, space-prefixed text built in
	 * addItem, not the raw times.
	 */
	private class FeedbackInfo {
		public int mId;
		public String mQuestion;
		public String mQuestionTime;
		public String mAnswer;
		public String mAnswerTime;
	}

	private final ArrayList<FeedbackInfo> feedbackInfoList = new ArrayList<FeedbackInfo>();
	private final Context mContext;
	private final int mIdFeedbackRow;
	private final int mIdTextViewQuestion;
	private final int mIdTextViewAnswer;
	private final String mStrNoAnswer;
	private int listNumber;

	public FeedbackAdapter(Context mContext, int idFeedbackRow, int idTextViewQuestion, int idTextViewAnswer, String strNoAnswer) {
		super();
		this.mContext = mContext;
		this.mIdFeedbackRow = idFeedbackRow;
		this.mIdTextViewQuestion = idTextViewQuestion;
		this.mIdTextViewAnswer = idTextViewAnswer;
		this.mStrNoAnswer = strNoAnswer;
	}

	/**
	 * Returns false and adds nothing if any step throws, for example when a time is null or
	 * shorter than ten characters. Each time keeps only its first ten characters after three
	 * spaces, so a 19-character time becomes 13 characters.
	 */
	public boolean addItem(int id, String question, String answer, String questionTime, String answerTime) {
		boolean result = true;
		try {
			FeedbackInfo tmpFeedbackInfo = new FeedbackInfo();

			tmpFeedbackInfo.mId = id;
			tmpFeedbackInfo.mQuestion = question;
			tmpFeedbackInfo.mQuestionTime = "   " + questionTime.substring(0, 10);
			tmpFeedbackInfo.mAnswer = answer;
			tmpFeedbackInfo.mAnswerTime = "   " + answerTime.substring(0, 10);
			feedbackInfoList.add(tmpFeedbackInfo);
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	@Override
	public int getCount() {
		// The count comes from setListNumber, but never exceeds the rows added: an item that
		// addItem skipped is not drawn, since getView indexes the list by position.
		return Math.min(listNumber, feedbackInfoList.size());
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the FeedbackInfo stored there.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflates without a parent when no view can be recycled; a recycled view is reused
			// and both text views are rewritten below, so no old text is left.
			view = LayoutInflater.from(mContext).inflate(mIdFeedbackRow, null);
		}

		TextView textViewQuestion = (TextView) view.findViewById(mIdTextViewQuestion);
		// The question is parsed as HTML, and its time is added in a grey font after it.
		textViewQuestion.setText(Html.fromHtml(feedbackInfoList.get(position).mQuestion + "<font color=\"#adadad\">"
				+ feedbackInfoList.get(position).mQuestionTime + "</font>"));
		TextView textViewAnswer = (TextView) view.findViewById(mIdTextViewAnswer);
		// An empty answer shows mStrNoAnswer as plain text in place of the HTML answer and time.
		if (feedbackInfoList.get(position).mAnswer.length() > 0) {
			textViewAnswer.setText(Html.fromHtml(feedbackInfoList.get(position).mAnswer + "<font color=\"#a2a2f2\">"
					+ feedbackInfoList.get(position).mAnswerTime + "</font>"));
		} else {
			textViewAnswer.setText(mStrNoAnswer);
		}

		return view;
	}

	/**
	 * Empties the list. Callers then add up to listNumber items through addItem.
	 */
	public void setListNumber(int listNumber) {
		this.listNumber = listNumber;
		feedbackInfoList.clear();
	}

	public void sortFeedbackInfo() {
		FeedbackComparator feedbackComparator = new FeedbackComparator();
		Collections.sort(feedbackInfoList, feedbackComparator);
	}
}
