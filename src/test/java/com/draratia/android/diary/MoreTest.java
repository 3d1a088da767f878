/*
 * Robolectric tests for the fourth tab of Main: its rows, the list of other apps it fetches and
 * keeps, and the version check and download. They also cover the settings, about and web screens.
 * Most tests launch Main through AppRunner with JSON shaped by withApps() or withVersion(). They
 * then click rows of the tab's layouts and check the next started activity, the latest dialog, the
 * tab's message or stored preferences. Writing the last_check and last_check_moreapp preferences
 * directly forces or skips the once-per-period checks without waiting.
 */
package com.draratia.android.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.draratia.android.common.ui.tab.StyleTab;
import com.draratia.android.diary.activity.About;
import com.draratia.android.diary.activity.Feedback;
import com.draratia.android.diary.activity.Main;
import com.draratia.android.diary.activity.RecommendListActivity;
import com.draratia.android.diary.activity.Setting;
import com.draratia.android.diary.activity.WebViewActivity;
import com.draratia.android.diary.adapter.ArticleAdapter;
import com.draratia.android.diary.thread.UpdateThread;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private static ViewGroup rows(Main main, int id) {
        return (ViewGroup) main.findViewById(id);
    }

    /**
     * Reads a row's label: the first child of the row's own ViewGroup, taken as its TextView.
     */
    private static String rowText(Main main, int id, int row) {
        return ((TextView) ((ViewGroup) rows(main, id).getChildAt(row)).getChildAt(0)).getText().toString();
    }

    /**
     * Reaches the StyleTab list through the private mTabs field of the tab host, since the tests
     * need a tab's message, here "new" or an empty string.
     */
    private static String tabMessage(Main main, int tab) {
        List<StyleTab> tabs = ReflectionHelpers.getField(main.findViewById(R.id.tab_host), "mTabs");
        return tabs.get(tab).getMessage();
    }

    /**
     * Three apps are served: one named diary with this app's package, one with another package,
     * and one named self with this app's package again and a label with an unclosed bracket. The
     * tests expect two rows from these, so the diary entry is left out while self is kept. A third
     * row appears only under the China qualifiers.
     */
    private static JSONObject withApps() throws Exception {
        JSONObject data = AppRunner.data();
        data.getJSONArray("apps").put(new JSONObject("{name:diary,verbose_name:日记,intro:a,last_version:'2.1',"
                + "icon:'diary.png',url:'http://m.housing.example/d',market:'m',package:'com.draratia.android.diary'}"))
                .put(new JSONObject("{name:notes,verbose_name:笔记本,intro:b,last_version:'1.0',"
                + "icon:'notes.png',url:'http://m.housing.example/notes',market:'m',package:'com.example.notes'}"))
                .put(new JSONObject("{name:self,verbose_name:'本机 (旧',intro:c,last_version:'1.0',"
                + "icon:'weather.png',url:'http://m.housing.example/self',market:'m',package:'com.draratia.android.diary'}"));
        return data;
    }

    /**
     * The notes as the dialog shows them. The served text has no leading space, so the space here
     * is part of what is expected.
     */
    private static final String NOTES = " 1. New: search in 西安\n2. Faster loading";

    private static JSONObject withVersion(String version) throws Exception {
        JSONObject data = AppRunner.data();
        // The escaped \\n in the Java source becomes \n in the JSON text, which JSONObject turns
        // into a newline. The version is compared with the app's own 2.1.
        data.getJSONObject("versions").put("diary", new JSONObject().put("last_version", version)
                .put("whats_new", "1. New: search in 西安\\n2. Faster loading"));
        return data;
    }

    @Test
    public void theRowsOpenTheirScreensAndClearTheirMarks() throws Exception {
        // Both new-item marks are set before launch so that the rows show their labels; the week
        // prompt counter is raised twice as part of the same setup.
        PreferenceUtils.setNewFeedbackStatus(RuntimeEnvironment.getApplication(), true);
        PreferenceUtils.setNewVersion(RuntimeEnvironment.getApplication(), true);
        PreferenceUtils.addShowWeekPromptNum(RuntimeEnvironment.getApplication());
        PreferenceUtils.addShowWeekPromptNum(RuntimeEnvironment.getApplication());
        Main main = AppRunner.launch(withVersion("2.1"));
        // The tab's message is set by hand so the test can see which row clears it.
        main.setTabMessage(3, "new");
        AppRunner.tab(main, 3);
        assertTrue(rowText(main, R.id.more_layout, 1).contains(main.getString(R.string.label_has_new_reply)));
        assertTrue(rowText(main, R.id.more_layout, 2).contains(main.getString(R.string.update_tip)));
        // Opening feedback leaves the tab's message alone, while the update row clears it and both
        // stored marks.
        rows(main, R.id.more_layout).getChildAt(1).performClick();
        assertEquals(Feedback.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("new", tabMessage(main, 3));
        rows(main, R.id.more_layout).getChildAt(2).performClick();
        assertEquals("", tabMessage(main, 3));
        // Each refresh replaces the tab's layout rather than adding another.
        assertEquals(1, rows(main, R.id.more_tab).getChildCount());
        assertTrue(!PreferenceUtils.hasNewFeedback(main) && !PreferenceUtils.hasNewVersion(main));
        // The update row also starts a check. The served 2.1 is no newer than the app, so the
        // dialog that replaces the previous latest one says there is no update.
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != none);
        assertEquals(main.getString(R.string.no_update_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Row 0 opens the settings, row 3 the about screen.
        rows(main, R.id.more_layout).getChildAt(0).performClick();
        assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        rows(main, R.id.more_layout).getChildAt(3).performClick();
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAppsAreStoredWithIconsAndOpenTheAppOrItsLink() throws Exception {
        // The threads that fetch the icons, which are never the main thread.
        final List<Thread> fetching = Collections.synchronizedList(new ArrayList<Thread>());
        // The default selector is swapped for one that records which thread asks for an icon path.
        // It is restored in finally so later tests keep the usual routing even if the launch
        // fails.
        ProxySelector given = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (uri.getPath().startsWith("/icons/")) {
                    fetching.add(Thread.currentThread());
                }
                // Returning NO_PROXY keeps connections direct; the selector only watches.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Main main;
        try {
            main = AppRunner.launch(withApps());
            // Two rows: notes and self.
            AppRunner.waitFor(() -> rows(main, R.id.more_app_layout).getChildCount() == 2);
        } finally {
            ProxySelector.setDefault(given);
        }
        // At least one icon was fetched, and none of the fetches ran on the main looper's thread.
        assertTrue(!fetching.isEmpty() && !fetching.contains(android.os.Looper.getMainLooper().getThread()));
        assertEquals("笔记本", rowText(main, R.id.more_app_layout, 0));
        // A bracket that is never closed stays plain text.
        assertEquals("本机 (旧", rowText(main, R.id.more_app_layout, 1));
        assertEquals(2, ((ViewGroup) rows(main, R.id.more_app_layout).getChildAt(0)).getChildCount());
        // Notes is not installed, so its row opens the served url; self names an installed
        // package, so its row starts that package instead.
        rows(main, R.id.more_app_layout).getChildAt(0).performClick();
        assertEquals("http://m.housing.example/notes", shadowOf(main).getNextStartedActivity().getDataString());
        rows(main, R.id.more_app_layout).getChildAt(1).performClick();
        Intent installed = shadowOf(main).getNextStartedActivity();
        assertEquals("com.draratia.android.diary", installed.getPackage() != null ? installed.getPackage()
                : installed.getComponent().getPackageName());
    }

    @Test
    public void theAppListIsKeptFor48Hours() throws Exception {
        Main main = AppRunner.launch(withApps());
        AppRunner.waitFor(() -> rows(main, R.id.more_app_layout).getChildCount() == 2);
        com.draratia.android.diary.ui.MoreView more = (com.draratia.android.diary.ui.MoreView) main.findViewById(R.id.more_tab);
        JSONObject data = withApps();
        // A fourth app is added to what the stub serves, so the row count shows whether the list
        // was fetched again.
        data.getJSONArray("apps").put(new JSONObject("{name:x,verbose_name:新应用,intro:d,last_version:'1',icon:'notes.png',url:u,market:m,package:p}"));
        StubServer.start(data.toString());
        // A check stamped now is inside the period, so the refresh keeps the stored two rows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("last_check_moreapp", System.currentTimeMillis()).commit();
        more.refresh();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, rows(main, R.id.more_app_layout).getChildCount());
        // Stamped 49 hours back, past the 48-hour period, the refresh fetches again and shows
        // three rows. The L makes the product a long: 49 * 3600 * 1000 = 176400000 ms.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("last_check_moreapp", System.currentTimeMillis() - 49 * 3600 * 1000L).commit();
        more.refresh();
        AppRunner.waitFor(() -> rows(main, R.id.more_app_layout).getChildCount() == 3);
    }

    /**
     * The zh-rCN qualifiers put the device in China, where a third row after the two apps leads to
     * the recommended list.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChinaTheLastRowOpensTheRecommendedApps() throws Exception {
        Main main = AppRunner.launch(withApps());
        AppRunner.waitFor(() -> rows(main, R.id.more_app_layout).getChildCount() == 3);
        assertEquals(main.getString(R.string.more_recommend_app), rowText(main, R.id.more_app_layout, 2));
        rows(main, R.id.more_app_layout).getChildAt(2).performClick();
        // follow moves the test to the started RecommendListActivity, whose back button finishes
        // it.
        RecommendListActivity recommend = AppRunner.follow(RecommendListActivity.class);
        recommend.findViewById(R.id.back_imageview).performClick();
        assertTrue(recommend.isFinishing());
    }

    @Test
    public void aNewerVersionShowsItsNotesAndUpdateOpensTheMarket() throws Exception {
        Main main = AppRunner.launch(withVersion("2.5"));
        // Without a network the update row answers with a dialog, not a toast.
        AppRunner.network(-1);
        rows(main, R.id.more_layout).getChildAt(2).performClick();
        assertEquals(main.getString(R.string.info_network_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AppRunner.network(android.net.ConnectivityManager.TYPE_MOBILE);
        rows(main, R.id.more_layout).getChildAt(2).performClick();
        // 2.5 is newer than 2.1, so the update dialog carries the served notes; accepting it opens
        // the market URL.
        AppRunner.waitFor(() -> main.getString(R.string.update_info).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(NOTES, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRunner.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.market_url_diary), shadowOf(main).getNextStartedActivity().getDataString());
        // Without a market the update is downloaded: a download that can't be written is one
        // failure, and nothing is installed.
        File apk = new File("/sdcard/vendor/diary.apk");
        // A directory made inside the path where the apk would go turns diary.apk into a non-empty
        // directory, so the download cannot write its file.
        new File(apk, "in-the-way").mkdirs();
        try {
            List<Boolean> results = Collections.synchronizedList(new ArrayList<Boolean>());
            // The callback records every result; exactly one false is expected and no install
            // screen is started.
            UpdateThread download = new UpdateThread(result -> results.add(result), main, true);
            download.start();
            // The join is bounded at ten seconds, so a hanging download fails the assertion
            // instead of stalling the run.
            download.join(10000);
            assertEquals(Arrays.asList(false), results);
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            // The child is deleted first, then the apk directory, then its parent, since
            // File.delete removes a directory only when it is empty.
            new File(apk, "in-the-way").delete();
            apk.delete();
            apk.getParentFile().delete();
        }
    }

    @Test
    public void theStartChecksAtMostEveryTwoDaysAndShowsAKnownNewerVersion() throws Exception {
        AppRunner.launch(withVersion("2.1"));
        // The first start checks and stores the served 2.1 as new_version.
        AppRunner.waitFor(() -> "2.1".equals(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("new_version", "")));
        StubServer.start(withVersion("2.10").toString());
        Main second = Robolectric.buildActivity(Main.class).setup().get();
        // The stub now serves 2.10, but the second start falls within the two-day period, so
        // new_version stays 2.1.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2.1", PreferenceManager.getDefaultSharedPreferences(second).getString("new_version", ""));
        // Stamping the last check three days back makes the third start check again and store
        // 2.10.
        PreferenceManager.getDefaultSharedPreferences(second).edit()
                .putLong("last_check", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        Main third = Robolectric.buildActivity(Main.class).setup().get();
        AppRunner.waitFor(() -> "2.10".equals(PreferenceManager.getDefaultSharedPreferences(third).getString("new_version", "")));
        // The fourth start treats 2.10 as newer than the app's 2.1, so the parts are compared as
        // numbers: 10 is more than 1, though as decimals the two would be equal. The start marks
        // tab 3 with "new" and shows the update dialog with the notes.
        Main fourth = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("new", tabMessage(fourth, 3));
        AppRunner.waitFor(() -> fourth.getString(R.string.update_info).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(NOTES, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewCityInTheSettingsReloadsTheRecentTab() throws Exception {
        // 北京 serves ids 1 to 3 and 上海 ids 100 and 101, so the list length tells which city is
        // loaded.
        JSONObject data = AppRunner.articles(AppRunner.data(), "北京", 1, 3);
        Main main = AppRunner.launch(AppRunner.articles(data, "上海", 100, 2));
        AppRunner.waitFor(() -> ((ArticleAdapter) ((android.widget.ListView) main.findViewById(R.id.recent_list)).getAdapter()).getIdList().length == 3);
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.setting));
        Setting setting = AppRunner.follow(Setting.class);
        ((android.preference.CheckBoxPreference) setting.findPreference(Diary.AUTO_LOAD)).setChecked(true);
        // Changes made through the settings screen are read back through Diary's getters, with the
        // font size entry "2" read as the int 2.
        assertTrue(Diary.getSettingAutoLoad(AppRunner.settings()));
        ((ListPreference) setting.findPreference(Diary.FONT_SIZE)).setValue("2");
        assertEquals(2, Diary.getSettingFontSize(AppRunner.settings()));
        ListPreference city = (ListPreference) setting.findPreference(Diary.CITY);
        // The city entries are the list PreferenceUtils keeps, in the same order.
        String[] cities = PreferenceUtils.getCityList(setting);
        assertEquals(cities.length, city.getEntries().length);
        assertEquals(cities[1], city.getEntries()[1].toString());
        // The change listener is called directly; accepting 上海 also sets the flag in the separate
        // refresh preferences file.
        assertTrue(city.getOnPreferenceChangeListener().onPreferenceChange(city, "上海"));
        assertTrue(setting.getSharedPreferences("refresh", 0).getBoolean("refresh", false));
        // Closing the settings and resuming Main makes it see the flag and reload the recent tab
        // for the new city: two articles, with the city button showing 上海.
        AppRunner.controller.pause().stop().destroy();
        main.onResume();
        AppRunner.waitFor(() -> ((ArticleAdapter) ((android.widget.ListView) main.findViewById(R.id.recent_list)).getAdapter()).getIdList().length == 2);
        assertEquals("上海", ((Button) main.findViewById(R.id.change_city_button)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionOpensTheWebPageAndShares() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The version shown is the app's 2.1 filled into the version string.
        assertEquals(String.format(about.getString(R.string.info_about_version_info), "2.1"),
                ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
        about.findViewById(R.id.visit_website_button).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.share_to_friends_button).performClick();
        assertEquals(about.getString(R.string.info_recommend_text), shadowOf(about).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void theWebPageLoadsHomeAndBackStepsThroughItsPages() throws Exception {
        final WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        final WebView view = (WebView) web.findViewById(R.id.web_view);
        // The web screen loads its home page at start.
        AppRunner.waitFor(() -> "http://m.housing.example".equals(shadowOf(view).getLastLoadedUrl()));
        // A link followed inside the page is loaded in the same view.
        view.getWebViewClient().shouldOverrideUrlLoading(view, "http://m.housing.example/page");
        AppRunner.waitFor(() -> "http://m.housing.example/page".equals(shadowOf(view).getLastLoadedUrl()));
        // The engine's history of the two pages.
        shadowOf(view).pushEntryToHistory("http://m.housing.example");
        shadowOf(view).pushEntryToHistory("http://m.housing.example/page");
        // With two history entries, the previous and next buttons each call the view once.
        web.findViewById(R.id.go_previous).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        web.findViewById(R.id.go_next).performClick();
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        web.findViewById(R.id.return_home).performClick();
        // Home loads the start page again without another forward step.
        AppRunner.waitFor(() -> shadowOf(view).getGoForwardInvocations() == 1 && "http://m.housing.example".equals(shadowOf(view).getLastLoadedUrl()));
        // While the view can go back, the back key is consumed and the screen stays open; once the
        // history is used up, the same key finishes it.
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(!web.isFinishing());
        while (view.canGoBack()) {
            view.goBack();
        }
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }
}
