/*
 * Maps a position to the id of the next or previous item.
 */
package com.draratia.android.diary.common;

public interface IdProvider {

    public int getNextId(int pos);

    public int getPreviousId(int pos);

}
