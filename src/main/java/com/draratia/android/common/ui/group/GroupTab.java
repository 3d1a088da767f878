/*
 * Holds a tab's tag together with its icon and label resource ids for subclasses.
 */
package com.draratia.android.common.ui.group;

public class GroupTab {
	protected String mTag;
	protected int mIcon;
	protected int mLabel;

	public GroupTab(String tag, int icon, int label) {
		mTag = tag;
		mIcon = icon;
		mLabel = label;
	}
}
