/*
 * Robolectric tests for the recent tab of Main: its paged article list, opening and marking
 * articles, refresh and the city chooser. They also cover the background fetch of article bodies,
 * the one-off server alert and the feedback prompt at the fifth start. Data comes from
 * AppRunner.articles(), called with a city, a first id and a count. A page holds 20 articles,
 * newest first, followed by a load-more row while more may follow. Each test waits on the
 * adapter's id list, toasts or dialogs, and uses a fixed pause only to show that something did not
 * happen.
 */
package com.draratia.android.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.diary.activity.Detail;
import com.draratia.android.diary.activity.Feedback;
import com.draratia.android.diary.activity.Main;
import com.draratia.android.diary.adapter.ArticleAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecentTest {
    private static ListView list(Main main) {
        return (ListView) main.findViewById(R.id.recent_list);
    }

    private static ArticleAdapter adapter(Main main) {
        return (ArticleAdapter) list(main).getAdapter();
    }

    /** Waits until the list holds count articles. */
    private static void waitForArticles(final Main main, final int count) throws Exception {
        AppRunner.waitFor(() -> adapter(main).getIdList().length == count);
    }

    private static String title(Main main, int position) {
        // Renders the row for position through the adapter, without a laid-out view, and reads its
        // title.
        return ((TextView) adapter(main).getView(position, null, list(main)).findViewById(R.id.recent_title)).getText().toString();
    }

    @Test
    public void theRecentTabListsTheCitysFirstPageNewestFirst() throws Exception {
        // Thirty articles for 北京 and five for 上海. Only the first 20 of 北京 appear, ids 30 down to
        // 11, since 30 - 19 = 11.
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 30);
        Main main = AppRunner.launch(AppRunner.articles(data, "上海", 100, 5));
        waitForArticles(main, 20);
        assertEquals("北京 title 30", title(main, 0));
        assertEquals("北京 title 11", title(main, 19));
        // 21 rows: 20 articles plus the load-more row.
        assertEquals(21, adapter(main).getCount());
    }

    @Test
    public void aTapOpensTheArticleAndMarksItRead() throws Exception {
        Main main = AppRunner.launch(AppRunner.articles(AppRunner.data(), "北京", 1, 3));
        waitForArticles(main, 3);
        // Position 1 holds id 2, because ids 3, 2, 1 are listed newest first.
        assertFalse(adapter(main).isRead(1));
        list(main).performItemClick(null, 1, 1);
        assertTrue(adapter(main).isRead(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Detail.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("id", 0));
    }

    @Test
    public void theNextPageComesFromTheLastRowUntilAShortPage() throws Exception {
        Main main = AppRunner.launch(AppRunner.articles(AppRunner.data(), "北京", 1, 45));
        waitForArticles(main, 20);
        // The list must have laid-out rows before its last row can be clicked.
        AppRunner.waitFor(() -> list(main).getChildCount() > 0);
        // Row 20 is the load-more row after the first page. The second page brings the count to
        // 40, the last being id 45 - 39 = 6.
        list(main).performItemClick(null, 20, 20);
        waitForArticles(main, 40);
        assertEquals("北京 title 6", title(main, 39));
        // Row 40 loads the final 5.
        list(main).performItemClick(null, 40, 40);
        waitForArticles(main, 45);
        // A page of fewer than 20 ends paging: no load-more row is left.
        assertEquals(45, adapter(main).getCount());
    }

    @Test
    public void withAutoLoadTheBottomOfTheListLoadsTheNextPage() throws Exception {
        // With auto load on, scrolling to row 20 loads the next page without a click: 20 plus the
        // remaining 5.
        AppRunner.settings().edit().putBoolean(Diary.AUTO_LOAD, true).commit();
        Main main = AppRunner.launch(AppRunner.articles(AppRunner.data(), "北京", 1, 25));
        waitForArticles(main, 20);
        list(main).setSelection(20);
        waitForArticles(main, 25);
    }

    @Test
    public void theRefreshButtonReloadsAndNoNetworkGivesAToast() throws Exception {
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 3);
        Main main = AppRunner.launch(data);
        waitForArticles(main, 3);
        // The stub now serves ids 4 and 5 as well, so a refresh lists 5 articles with id 5 first.
        stubserver.StubServer.start(AppRunner.articles(data, "北京", 4, 2).toString());
        main.findViewById(R.id.recent_refresh).performClick();
        waitForArticles(main, 5);
        assertEquals("北京 title 5", title(main, 0));
        // Without a network the refresh gives only a toast.
        AppRunner.network(-1);
        main.findViewById(R.id.recent_refresh).performClick();
        AppRunner.waitFor(() -> main.getString(R.string.info_network_unavailable).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theCityChooserOffersServerCitiesAndAChoiceReloads() throws Exception {
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 25);
        // The server adds 北京, already a default, and 广州, so the city list grows by one, not two.
        data.getJSONArray("cities").put("北京").put("广州");
        Main main = AppRunner.launch(AppRunner.articles(data, "广州", 100, 2));
        // The first launch opens the chooser.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.choose_city), shadowOf(first).getTitle());
        waitForArticles(main, 20);
        String[] defaults = main.getResources().getStringArray(R.array.default_city);
        AppRunner.waitFor(() -> PreferenceUtils.getCityList(main).length == defaults.length + 1);
        main.findViewById(R.id.change_city_button).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(defaults.length + 1, chooser.getListView().getCount());
        assertEquals("广州", chooser.getListView().getAdapter().getItem(defaults.length).toString());
        // 广州 follows the defaults, so its index is defaults.length. Choosing it stores the city
        // and loads its two articles, 101 first.
        shadowOf(chooser).clickOnItem(defaults.length);
        assertEquals("广州", Diary.getSettingCity(AppRunner.settings()));
        waitForArticles(main, 2);
        assertEquals("广州 title 101", title(main, 0));
        assertEquals("广州", ((Button) main.findViewById(R.id.change_city_button)).getText().toString());
        // Back to a city whose list went on: it loads again from the start.
        main.findViewById(R.id.change_city_button).performClick();
        // Item 0 is 北京 again, which loads from the first page: 20 articles with 25 first, not the
        // earlier paged state.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForArticles(main, 20);
        assertEquals("北京 title 25", title(main, 0));
    }

    @Test
    public void onWifiTheBodiesOfAPageAreFetchedAndStored() throws Exception {
        // On wifi the bodies of the loaded page are fetched in the background, and a toast reports
        // the end.
        AppRunner.network(ConnectivityManager.TYPE_WIFI);
        Main main = AppRunner.launch(AppRunner.articles(AppRunner.data(), "北京", 1, 3));
        AppRunner.waitFor(() -> main.getString(R.string.finish_back_load).equals(ShadowToast.getTextOfLatestToast()));
        for (int id = 1; id <= 3; id++) {
            assertEquals("body " + id, AppRunner.storedBody(id));
        }
    }

    @Test
    public void onAMobileNetworkOrWithTheSettingOffNoBodyIsFetched() throws Exception {
        Main main = AppRunner.launch(AppRunner.articles(AppRunner.data(), "北京", 1, 3));
        waitForArticles(main, 3);
        // The pause and idle give any background fetch time to run before the absence is checked;
        // the default network here fetches no body.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(AppRunner.storedBody(1));
        AppRunner.network(ConnectivityManager.TYPE_WIFI);
        // On wifi with BACKUP_DETAIL_LOAD off, a refresh still stores no body.
        AppRunner.settings().edit().putBoolean(Diary.BACKUP_DETAIL_LOAD, false).commit();
        main.findViewById(R.id.recent_refresh).performClick();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(AppRunner.storedBody(1));
    }

    @Test
    public void anAlertInTheReplyShowsOnce() throws Exception {
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 3);
        data.getJSONObject("alerts").put("北京", new JSONObject().put("title", "通知").put("message", "今天维护").put("url", ""));
        Main main = AppRunner.launch(data);
        waitForArticles(main, 3);
        // Two dialogs are expected: the first-launch city chooser and the alert. The extra pause
        // then gives a repeated alert time to appear.
        AppRunner.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() >= 2);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int alerts = 0;
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if ("今天维护".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                alerts++;
                // The alert has both a positive and a negative button.
                assertNotNull(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                assertNotNull(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
            }
        }
        assertEquals(1, alerts);
    }

    @Test
    public void theFifthRecentListAsksForFeedbackOnce() throws Exception {
        AppRunner.launch(AppRunner.data());
        // Builds 2 to 6 follow the launch that counts as 1. The shown-dialog list keeps every
        // dialog of the test, so a count of 1 at build 6 means the prompt from build 5 was not
        // repeated.
        for (int build = 2; build <= 6; build++) {
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            AlertDialog prompt = null;
            int prompts = 0;
            for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                if (main.getString(R.string.feed_back_info).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    prompt = (AlertDialog) dialog;
                    prompts++;
                }
            }
            assertEquals("build " + build, build >= 5 ? 1 : 0, prompts);
            if (build == 5) {
                // Accepting the prompt opens the Feedback screen.
                AppRunner.press(prompt, DialogInterface.BUTTON_POSITIVE);
                assertEquals(Feedback.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
