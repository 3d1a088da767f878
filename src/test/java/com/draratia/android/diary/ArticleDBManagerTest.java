/*
 * Stores a vote for one article and checks it reads back for that id only. Both rows are first
 * inserted through ArticleAdapter, so each id exists in the table the manager queries.
 */
package com.draratia.android.diary;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.draratia.android.diary.adapter.ArticleAdapter;
import com.draratia.android.diary.data.ArticleDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleDBManagerTest {
    @Test
    public void keepsTheVoteOfAnArticle() {
        ArticleAdapter adapter = new ArticleAdapter(RuntimeEnvironment.getApplication());
        adapter.add("7", "t", "d", "a", "2026-11-01", "北京");
        adapter.add("8", "t", "d", "a", "2026-11-01", "北京");
        ArticleDBManager db = new ArticleDBManager(RuntimeEnvironment.getApplication());
        db.updateDigStatus(Diary.SOCIETY_BURY, 7);
        assertEquals(Diary.SOCIETY_BURY, db.queryDigStatus(7));
        // An article that was never voted on reads as SOCIETY_NOTHING.
        assertEquals(Diary.SOCIETY_NOTHING, db.queryDigStatus(8));
    }
}
