/*
 * Robolectric tests of the article detail screen: opening an article from the recent list,
 * stepping between neighbours by arrows and swipes, prefetching of bodies and ids, font size,
 * favourites, sharing and links, and voting. Most tests launch the app on fixture data, wait until
 * the recent list holds the expected ids, click a row, follow the started Detail and wait until
 * its one row shows a body. Database checks open the app's diary database directly to see what the
 * screen stored.
 */
package com.draratia.android.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.diary.activity.Detail;
import com.draratia.android.diary.activity.Main;
import com.draratia.android.diary.adapter.ArticleAdapter;
import com.draratia.android.diary.adapter.DetailAdapter;
import com.draratia.android.diary.adapter.FavoriteAdapter;
import com.draratia.android.diary.data.ArticleDBManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /** Launches the app on the data and opens the recent list's row at position. */
    private static Detail openFromRecent(JSONObject data, int loaded, int position) throws Exception {
        final Main main = AppRunner.launch(data);
        final ListView recent = (ListView) main.findViewById(R.id.recent_list);
        AppRunner.waitFor(() -> ((ArticleAdapter) recent.getAdapter()).getIdList().length == loaded);
        // The adapter can hold ids before any row is drawn, so both are awaited before clicking.
        AppRunner.waitFor(() -> recent.getChildCount() > 0);
        recent.performItemClick(null, position, position);
        return shown(AppRunner.follow(Detail.class));
    }

    /** Waits until the article's row is drawn with its body. */
    private static Detail shown(final Detail detail) throws Exception {
        // The row can be drawn before its body arrives, hence the hasBody check.
        AppRunner.waitFor(() -> list(detail).getChildCount() > 0 && adapter(detail).hasBody());
        return detail;
    }

    private static ListView list(Detail detail) {
        return (ListView) detail.findViewById(R.id.detail_list);
    }

    private static DetailAdapter adapter(Detail detail) {
        return (DetailAdapter) list(detail).getAdapter();
    }

    private static String text(Detail detail, int id) {
        // Detail shows the article as the list's only child, so fields are read from child 0.
        return ((TextView) list(detail).getChildAt(0).findViewById(id)).getText().toString();
    }

    /**
     * A horizontal drag of dx pixels from x 160 at y 100 in three events 10 ms apart; in these
     * tests a positive dx goes to the previous, newer article.
     */
    private static void swipe(Detail detail, float dx) {
        View view = list(detail);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160 + dx / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160 + dx, 100, 0));
    }

    @Test
    public void anArticleIsFetchedShownAndSteppedThrough() throws Exception {
        Detail detail = openFromRecent(AppRunner.articles(AppRunner.data(), "北京", 1, 5), 5, 1);
        assertEquals(4, adapter(detail).getId());
        assertEquals("北京 title 4", text(detail, R.id.detail_title));
        assertEquals("author 4", text(detail, R.id.detail_author));
        assertEquals("body 4", text(detail, R.id.detail_body));
        assertEquals("http://m.housing.example/4", text(detail, R.id.detail_url));
        // Opening an article stores its fetched body in the article table.
        assertEquals("body 4", AppRunner.storedBody(4));
        // The neighbours' bodies are fetched ahead.
        AppRunner.waitFor(() -> "body 5".equals(AppRunner.storedBody(5)) && "body 3".equals(AppRunner.storedBody(3)));
        // Offline an arrow only says so, and the next try moves on.
        AppRunner.network(-1);
        detail.findViewById(R.id.detail_next).performClick();
        AppRunner.waitFor(() -> detail.getString(R.string.info_network_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, adapter(detail).getId());
        AppRunner.network(android.net.ConnectivityManager.TYPE_MOBILE);
        detail.findViewById(R.id.detail_next).performClick();
        // The next arrow goes to the older article, from 4 to 3; the swipe then returns to 4 and
        // the previous arrow goes on to 5.
        AppRunner.waitFor(() -> adapter(detail).getId() == 3);
        swipe(detail, 150);
        AppRunner.waitFor(() -> adapter(detail).getId() == 4);
        detail.findViewById(R.id.detail_previous).performClick();
        AppRunner.waitFor(() -> adapter(detail).getId() == 5);
        // The newest article has no previous one: its arrow is off, and a swipe stays.
        assertFalse(detail.findViewById(R.id.detail_previous).isEnabled());
        swipe(detail, 150);
        // A swipe that changes nothing cannot be awaited, so the test sleeps and idles before
        // checking that the id stayed 5.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, adapter(detail).getId());
        detail.findViewById(R.id.detail_back).performClick();
        // The back button finishes the activity.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void nearTheEndOfTheTableTheNextIdsAreFetched() throws Exception {
        // Of 25 articles the recent list loads 20 (ids 25 down to 6), so position 18 opens id 7,
        // near the end of what is loaded; the table must then grow to all 25 rows.
        openFromRecent(AppRunner.articles(AppRunner.data(), "北京", 1, 25), 20, 18);
        AppRunner.waitFor(() -> rows() == 25);
    }

    /**
     * Counts every row in the local article table, whatever its city.
     */
    private static int rows() {
        android.database.sqlite.SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("diary", 0, null);
        android.database.Cursor c = db.rawQuery("SELECT id FROM article", null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    @Test
    public void neighboursFollowTheListOrElseTheCitysRows() throws Exception {
        // Rows are inserted directly; ids 1 and 3 share a date, and row 4 belongs to another city.
        ArticleAdapter table = new ArticleAdapter(RuntimeEnvironment.getApplication());
        table.add("1", "a", "", "", "2026-11-01 10:00:00", "北京");
        table.add("2", "b", "", "", "2026-11-02 10:00:00", "北京");
        table.add("3", "c", "", "", "2026-11-01 10:00:00", "北京");
        table.add("4", "d", "", "", "2026-11-03 10:00:00", "上海");
        // A null id list makes the adapter take neighbours from the table rows of article 3's
        // city.
        DetailAdapter byTable = new DetailAdapter(RuntimeEnvironment.getApplication(), 3, null);
        // Newest first by date, then id: 2, 3, 1.
        assertEquals(2, byTable.getPreviousId(3));
        assertEquals(1, byTable.getNextId(3));
        // Both ends of the order give -1.
        assertEquals(-1, byTable.getPreviousId(2));
        assertEquals(-1, byTable.getNextId(1));
        // An id not among the city's rows has no neighbours.
        assertEquals(-1, byTable.getPreviousId(4));
        assertEquals(-1, byTable.getNextId(4));
        // With an id list, neighbours follow its order as passed, even across cities: id 4 becomes
        // the previous of 3.
        DetailAdapter byList = new DetailAdapter(RuntimeEnvironment.getApplication(), 3, new int[] {4, 3, 1});
        assertEquals(4, byList.getPreviousId(3));
        assertEquals(1, byList.getNextId(3));
        assertEquals(-1, byList.getPreviousId(4));
        assertEquals(-1, byList.getNextId(1));
    }

    @Test
    public void theFontSizeStepsThroughThreeSizesAndIsKept() throws Exception {
        // Two articles; row 0 opens id 2.
        Detail detail = openFromRecent(AppRunner.articles(AppRunner.data(), "北京", 1, 2), 2, 0);
        View bigger = detail.findViewById(R.id.big_font_imageview);
        View smaller = detail.findViewById(R.id.small_font_imageview);
        // Baseline size before any press.
        float normal = ((TextView) list(detail).getChildAt(0).findViewById(R.id.detail_body)).getTextSize();
        bigger.performClick();
        bigger.performClick();
        assertEquals(2, Diary.getSettingFontSize(AppRunner.settings()));
        // The setting is saved at once, but the text may be resized after the click returns, so it
        // is awaited.
        AppRunner.waitFor(() -> ((TextView) list(detail).getChildAt(0).findViewById(R.id.detail_body)).getTextSize() > normal);
        // Steps stay within 0 to 2: three smaller presses from 2 stop at 0, and one bigger press
        // then gives 1.
        for (int i = 0; i < 3; i++) {
            smaller.performClick();
        }
        assertEquals(0, Diary.getSettingFontSize(AppRunner.settings()));
        bigger.performClick();
        assertEquals(1, Diary.getSettingFontSize(AppRunner.settings()));
    }

    @Test
    public void theStarAddsAndRemovesAFavourite() throws Exception {
        // Three articles; row 0 opens id 3.
        Detail detail = openFromRecent(AppRunner.articles(AppRunner.data(), "北京", 1, 3), 3, 0);
        detail.findViewById(R.id.favorite_imageview).performClick();
        assertEquals(detail.getString(R.string.info_favorite_on), ShadowToast.getTextOfLatestToast());
        // getFavorite gives 1 for a starred article.
        assertEquals(1, adapter(detail).getFavorite());
        detail.findViewById(R.id.favorite_imageview).performClick();
        assertEquals(detail.getString(R.string.info_favorite_off), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.favorite_imageview).performClick();
        // The third click stars it again, leaving id 3 as the only favourite.
        assertArrayEquals(new int[] {3}, new FavoriteAdapter(detail).getIdList());
    }

    @Test
    public void theFavouritesTabListsOpensAndRemoves() throws Exception {
        Main main = AppRunner.launch(AppRunner.articles(AppRunner.data(), "北京", 1, 4));
        final ListView recent = (ListView) main.findViewById(R.id.recent_list);
        AppRunner.waitFor(() -> ((ArticleAdapter) recent.getAdapter()).getIdList().length == 4);
        ListView favourites = (ListView) main.findViewById(R.id.favorite_list);
        // With no favourites yet, the placeholder picture shows and the list is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fovoritecenterpic).getVisibility());
        assertEquals(View.GONE, favourites.getVisibility());
        for (int id : new int[] {1, 3}) {
            // Stars ids 1 and 3 directly in the table, bypassing the UI, so refresh must reread
            // it.
            android.content.ContentValues star = new android.content.ContentValues();
            star.put("favorite", 1);
            android.database.sqlite.SQLiteDatabase db = main.openOrCreateDatabase("diary", 0, null);
            db.update("article", star, "id=?", new String[] {"" + id});
            db.close();
        }
        ((com.draratia.android.diary.ui.FavoriteView) main.findViewById(R.id.favorite_tab)).refresh();
        // Listed with the higher id first, 3 then 1, matching the fixture dates, which grow with
        // id.
        assertArrayEquals(new int[] {3, 1}, ((FavoriteAdapter) favourites.getAdapter()).getIdList());
        favourites.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Position 1 is id 1; the intent carries that id and the whole favourites order as
        // id_list.
        assertEquals(1, intent.getIntExtra("id", 0));
        assertArrayEquals(new int[] {3, 1}, intent.getIntArrayExtra("id_list"));
        // Long-pressing row 0 (id 3) asks for confirmation; confirming removes it and leaves only
        // id 1.
        favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_to_delete_item), shadowOf(ask).getMessage());
        AppRunner.press(ask, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new int[] {1}, ((FavoriteAdapter) favourites.getAdapter()).getIdList());
    }

    @Test
    public void shareSendsTitleAndLinkAndTheLinkDialogOpensEitherPage() throws Exception {
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 2);
        // Only article 2 gets a site_url, and row 0 opens id 2, so sharing uses that link rather
        // than the article url.
        data.getJSONArray("articles").getJSONObject(1).put("site_url", "http://m.housing.example/site/2");
        Detail detail = openFromRecent(data, 2, 0);
        detail.findViewById(R.id.share_imageview).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent rides in the chooser's EXTRA_INTENT; its text is the share prefix, the
        // title, a comma and the site link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(detail.getString(R.string.info_share_prefix) + "北京 title 2,http://m.housing.example/site/2",
                send.getStringExtra(Intent.EXTRA_TEXT));
        detail.findViewById(R.id.link_imageview).performClick();
        // Item 1 of the link dialog opens the article url itself; item 0 opens an address ending
        // in "src=" followed by that url.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("http://m.housing.example/2", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.link_imageview).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().endsWith("src=http://m.housing.example/2"));
    }

    @Test
    public void oneVotePerArticleIsPostedAndCounted() throws Exception {
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 2);
        // Article 2 starts with 4 up-votes and 2 down-votes from the server.
        data.getJSONArray("articles").getJSONObject(1).put("digg", 4).put("bury", 2);
        Detail detail = openFromRecent(data, 2, 0);
        AppRunner.waitFor(() -> "4".equals(text(detail, R.id.dig_up_number)) && "2".equals(text(detail, R.id.dig_down_number)));
        // The up-vote is recorded locally as SOCIETY_DIG at once, and the shown count rises to 5.
        list(detail).getChildAt(0).findViewById(R.id.dig_up).performClick();
        assertEquals(detail.getString(R.string.dig_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Diary.SOCIETY_DIG, new ArticleDBManager(detail).queryDigStatus(2));
        AppRunner.waitFor(() -> "5".equals(text(detail, R.id.dig_up_number)));
        // A second vote on the same article is refused with the already-voted toast; after a pause
        // the down count is still 2.
        list(detail).getChildAt(0).findViewById(R.id.dig_down).performClick();
        assertEquals(detail.getString(R.string.dig_already), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2", text(detail, R.id.dig_down_number));
        // Offline, the network toast appears even for an article that has already been voted on,
        // so the network check comes first.
        AppRunner.network(-1);
        list(detail).getChildAt(0).findViewById(R.id.dig_down).performClick();
        assertEquals(detail.getString(R.string.info_network_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
