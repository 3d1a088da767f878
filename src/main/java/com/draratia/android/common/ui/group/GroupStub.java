/*
 * A GroupTab that also holds an Activity class, set once in the constructor and returned by
 * getActivityClass.
 */
package com.draratia.android.common.ui.group;

import android.app.Activity;

public class GroupStub extends GroupTab {

	protected Class<? extends Activity> mActivityClass;

	public GroupStub(String tag, int icon, int label,
			Class<? extends Activity> activityCls) {
		super(tag, icon, label);
		mActivityClass = activityCls;
	}
	
	public Class<? extends Activity> getActivityClass(){
		return mActivityClass;
	}
}
