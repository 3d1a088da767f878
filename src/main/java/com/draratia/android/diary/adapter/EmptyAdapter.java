package com.draratia.android.diary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.diary.R;

/**
 * Placeholder adapter that fills a list with a fixed number of blank rows and writes the "no
 * record" message, formatted with the given content, only on the fourth row.
 */
public class EmptyAdapter extends BaseAdapter {

	/**
	 * Fixed row count. getView writes text only at position 3, so this must stay above 3 or the
	 * message never shows.
	 */
	private int lineNumber = 10;

	private Context context = null;

	private String mContent;

	public EmptyAdapter(Context context, String content) {
		this.context = context;
		mContent = content;
	}

	/**
	 * How many items are in the data set represented by this Adapter.
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return lineNumber;
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * @param position
	 *            Position of the item whose data we want within the adapter's
	 *            data set.
	 * @return The data at the specified position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set whose
	 *            row id we want.
	 * @return The id of the item at the specified position.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Get a View that displays the data at the specified position in the data
	 * set.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set of the
	 *            item whose view we want.
	 * @param convertView
	 *            The old view to reuse, if possible. Note: You should check
	 *            that this view is non-null and of an appropriate type before
	 *            using. If it is not possible to convert this view to display
	 *            the correct data, this method can create a new view.
	 * @param parent
	 *            The parent that this view will eventually be attached to
	 * @return A View corresponding to the data at the specified position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.empty_row, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.empty_row);
		// Every other row, including a recycled view that once held the message, is cleared to
		// empty text.
		if (3 == position) {
			tv.setText(String.format(context.getString(R.string.no_record),
					mContent));
		} else {
			tv.setText("");
		}
		// The background is reset on every call, so reused views get it too.
		convertView.setBackgroundResource(R.color.white);
		return convertView;
	}

}
