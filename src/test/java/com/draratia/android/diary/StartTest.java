package com.draratia.android.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.draratia.android.diary.activity.About;
import com.draratia.android.diary.activity.Feedback;
import com.draratia.android.diary.activity.Main;
import com.draratia.android.diary.activity.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final int[] TABS = {R.id.recent_tab, R.id.favorite_tab, R.id.search_tab, R.id.more_tab};

    @Test
    public void splashOpensMain() throws Exception {
        Main main = AppRunner.launch(AppRunner.data());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recent_tab).getVisibility());
        assertTrue(main.findViewById(R.id.tab_host).isShown());
    }

    @Test
    public void aTouchOnATabShowsItsViewAlone() throws Exception {
        Main main = AppRunner.launch(AppRunner.data());
        AppRunner.tab(main, 2);
        for (int tab : TABS) {
            assertEquals(tab == R.id.search_tab ? View.VISIBLE : View.GONE, main.findViewById(tab).getVisibility());
        }
    }

    @Test
    public void backAsksAndConfirmCloses() throws Exception {
        Main main = AppRunner.launch(AppRunner.data());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.info_confirm_to_exit), shadowOf(dialog).getMessage());
        assertTrue(!main.isFinishing());
        AppRunner.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theMenuOpensSettingFeedbackAndAbout() throws Exception {
        Main main = AppRunner.launch(AppRunner.data());
        Class<?>[] screens = {Setting.class, Feedback.class, About.class};
        int[] items = {R.id.setting, R.id.feed_back, R.id.about_99fang};
        for (int i = 0; i < items.length; i++) {
            assertTrue(main.onOptionsItemSelected(new RoboMenuItem(items[i])));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theCityListIsTheDefaultsPlusNewCitiesOnce() {
        String[] defaults = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.default_city);
        assertArrayEquals(defaults, PreferenceUtils.getCityList(RuntimeEnvironment.getApplication()));
        PreferenceUtils.addNewCityToList(RuntimeEnvironment.getApplication(), "广州");
        PreferenceUtils.addNewCityToList(RuntimeEnvironment.getApplication(), defaults[0]);
        PreferenceUtils.addNewCityToList(RuntimeEnvironment.getApplication(), "广州");
        String[] list = PreferenceUtils.getCityList(RuntimeEnvironment.getApplication());
        assertEquals(defaults.length + 1, list.length);
        assertEquals("广州", list[defaults.length]);
    }
}
