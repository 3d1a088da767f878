/*
 * Holds one tab's label, its active and inactive icon resource ids, the view shown while it is
 * selected, and an optional message that StyleTabHost draws as a badge when non-empty.
 */
package com.draratia.android.common.ui.tab;

import android.view.View;

public class StyleTab {
	protected int mActiveIconId;
	protected int mInactiveIconId;
	/**
	 * Protected so that StyleTabHost.setTabName can rename a tab in place.
	 */
	protected String mText;
	protected String mMessage;
	protected View mView;

	public StyleTab(String text, int activeIconId, int inactiveIconId, View view) {
		this.mText = text;
		this.mActiveIconId = activeIconId;
		this.mInactiveIconId = inactiveIconId;
		this.mView = view;
	}

	public int getActiveIconId() {
		return mActiveIconId;
	}

	public int getInactiveIconId() {
		return mInactiveIconId;
	}

	public String getText() {
		return mText;
	}

	public View getView() {
		return mView;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}
}
