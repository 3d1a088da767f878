/*
 * Keeps one process-wide list of integer ids behind a lazily created single instance; addId stores
 * each id at most once and returns false for a repeat, and removeIdAll empties the list.
 */
package com.draratia.android.diary.common;

import java.util.ArrayList;

public class LoadItemIdManager {

    private static LoadItemIdManager manager = null;

    public static LoadItemIdManager getManager() {
        if(manager == null) {
            manager = new LoadItemIdManager();
        }
        return manager;
    }


    private ArrayList<Integer> mIdList = new ArrayList<Integer>();

    public boolean addId(int id) {
        for(int idx = 0, size = mIdList.size(); idx < size; ++idx) {
            if(mIdList.get(idx) == id) return false;
        }
        mIdList.add(id);
        return true;
    }

    public void removeIdAll() {
        mIdList.clear();
    }


}
