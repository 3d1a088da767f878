package com.draratia.android.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draratia.android.diary.activity.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensMain() throws Exception {
        Main main = AppRunner.launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.recent_tab).getVisibility());
        assertTrue(main.findViewById(R.id.tab_host).isShown());
    }
}
