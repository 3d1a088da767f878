/*
 * Callback that receives the ID of the real activity that is shown.
 */
package com.draratia.android.common.ui.group;

public interface GroupListener {
	/**
	 * 监听真实ACTIVITY
	 * 
	 * @param id 真实Activity的ID
	 */
	public void sendVisibleId(int id);
}
