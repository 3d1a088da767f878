package com.draratia.android.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draratia.android.diary.activity.Detail;
import com.draratia.android.diary.activity.Main;
import com.draratia.android.diary.activity.Result;
import com.draratia.android.diary.adapter.EmptyAdapter;
import com.draratia.android.diary.adapter.SearchAdapter;
import com.draratia.android.diary.adapter.SearchRecordAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static Result search(Main main, String keyword) throws Exception {
        ((EditText) main.findViewById(R.id.search_edittext)).setText(keyword);
        main.findViewById(R.id.searchButton).performClick();
        return AppRunner.follow(Result.class);
    }

    private static ListView history(Main main) {
        return (ListView) main.findViewById(R.id.searchListView);
    }

    private static String keyword(Main main, int position) {
        return ((SearchRecordAdapter) history(main).getAdapter()).getKeyword(position);
    }

    @Test
    public void keywordsAreSearchedAndKeptNewestFirst() throws Exception {
        Main main = AppRunner.launch(AppRunner.data());
        AppRunner.tab(main, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.serch_blank_bg).getVisibility());
        main.findViewById(R.id.searchButton).performClick();
        assertEquals(main.getString(R.string.no_search_content), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("厨房", search(main, "厨房").getIntent().getStringExtra("keyword"));
        Thread.sleep(1100);
        search(main, "阳台");
        assertEquals("阳台", keyword(main, 0));
        assertEquals("厨房", keyword(main, 1));
        Thread.sleep(1100);
        // A history row searches again and moves to the top.
        AppRunner.waitFor(() -> history(main).getChildCount() == 3);
        history(main).performItemClick(null, 1, 1);
        assertEquals("厨房", AppRunner.follow(Result.class).getIntent().getStringExtra("keyword"));
        assertEquals("厨房", keyword(main, 0));
        assertEquals(3, history(main).getAdapter().getCount());
        // The last row clears the history after asking.
        history(main).performItemClick(null, 2, 2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.info_conform_clear_record), shadowOf(ask).getMessage());
        AppRunner.press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(history(main).getAdapter() instanceof EmptyAdapter);
        assertEquals(View.VISIBLE, main.findViewById(R.id.serch_blank_bg).getVisibility());
    }

    @Test
    public void resultsComeTwentyAtATimeUntilTheTotal() throws Exception {
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 45);
        data.getJSONArray("articles").getJSONObject(44).put("title", "装修日记");
        Main main = AppRunner.launch(AppRunner.articles(data, "上海", 100, 3));
        final Result result = search(main, "title");
        final ListView list = (ListView) result.findViewById(R.id.result_listview);
        AppRunner.waitFor(() -> list.getAdapter() instanceof SearchAdapter && list.getAdapter().getCount() == 21);
        AppRunner.waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(null, 20, 20);
        AppRunner.waitFor(() -> list.getAdapter().getCount() == 41);
        list.performItemClick(null, 40, 40);
        // 44 of the city's articles hold "title": the last page ends the list.
        AppRunner.waitFor(() -> list.getAdapter().getCount() == 44);
        ListAdapter adapter = list.getAdapter();
        assertEquals(44, ((SearchAdapter) adapter).getIdListArray().length);
        assertEquals(44, ((SearchAdapter) adapter).getId(0));
        list.setSelection(43);
        AppRunner.waitFor(() -> result.getString(R.string.is_search_end).equals(ShadowToast.getTextOfLatestToast()));
        list.performItemClick(null, 43, 43);
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals(44, detail.getIntArrayExtra("id_list").length);
        result.findViewById(R.id.result_back_button).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void chineseAndTwoWordKeywordsFindTheirArticlesAndNoResultSaysSo() throws Exception {
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 5);
        data.getJSONArray("articles").getJSONObject(2).put("body", "阳台种花");
        data.getJSONArray("articles").getJSONObject(3).put("title", "oak floor");
        Main main = AppRunner.launch(data);
        final Result twoWords = search(main, "oak floor");
        final ListView words = (ListView) twoWords.findViewById(R.id.result_listview);
        AppRunner.waitFor(() -> words.getAdapter() instanceof SearchAdapter);
        assertArrayEquals(new int[] {4}, ((SearchAdapter) words.getAdapter()).getIdListArray());
        final Result found = search(main, "种花");
        final ListView list = (ListView) found.findViewById(R.id.result_listview);
        AppRunner.waitFor(() -> list.getAdapter() instanceof SearchAdapter);
        assertArrayEquals(new int[] {3}, ((SearchAdapter) list.getAdapter()).getIdListArray());
        final Result none = search(main, "没有");
        AppRunner.waitFor(() -> none.getString(R.string.no_search_result).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((ListView) none.findViewById(R.id.result_listview)).getAdapter() instanceof EmptyAdapter);
    }
}
