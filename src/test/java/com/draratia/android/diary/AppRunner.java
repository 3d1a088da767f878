/*
 * Shared Robolectric helpers for the diary tests: waiting while draining the main looper,
 * switching the active network, reading preferences and the article table directly, touching tabs
 * and dialog buttons, and building fixture JSON. launch starts the stub server and sets up Splash.
 * It waits until Splash starts an activity, then builds that activity through follow, which stores
 * its controller in the static field. Helpers that trigger UI work idle the main looper afterward,
 * so posted work has run before the caller asserts.
 */
package com.draratia.android.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.draratia.android.diary.activity.Main;
import com.draratia.android.diary.activity.Splash;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the app the way Android does: Splash, then the activities it starts, against the stub
 * server.
 */
public class AppRunner {
    /** Waits, running the main looper, until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; a condition that already holds returns after one idle, with no
        // sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Robolectric's main looper advances only when told, so idling runs the messages that
            // worker threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails the test through the assertion rather than returning, so callers need no
            // result check.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets worker threads make progress between idles.
            Thread.sleep(20);
        }
    }

    /** Sets the device's active network: a type such as ConnectivityManager.TYPE_WIFI, or -1 for none. */
    public static void network(int type) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; any other value installs a connected,
        // available NetworkInfo of that type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** The diary_setting preferences that Setting and the screens share. */
    public static android.content.SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Diary.DIARY_SETTING, 0);
    }

    /** Touches the tab bar's slot of the tab at index (of four). */
    public static void tab(Main main, int index) {
        android.view.View tabHost = main.findViewById(R.id.tab_host);
        // Aims at the centre of the slot when the bar is split into four equal parts: width 400
        // and index 1 give x = 400 * 3 / 8 = 150.
        float x = tabHost.getWidth() * (2 * index + 1) / 8f;
        // A single ACTION_DOWN at y 10 is enough to pick the tab; no UP is sent.
        tabHost.dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored body of the article, null when there is none. */
    public static String storedBody(int id) {
        // Opens the app's "diary" database directly rather than going through the app's own
        // manager.
        android.database.sqlite.SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("diary", 0, null);
        android.database.Cursor c = db.rawQuery("SELECT body FROM article WHERE id=?", new String[] {"" + id});
        // No row for the id gives null, and so does a row whose body is null.
        String body = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return body;
    }

    /** Presses a button of the dialog and lets the main thread handle it. */
    public static void press(android.app.Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> expected) throws Exception {
        // Takes the next started intent off the application's queue, so each call moves to the
        // activity started after that; if nothing was started, intent is null and the next line
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Passing the intent gives the activity its extras; setup runs it through create, start
        // and resume and makes it visible.
        controller = Robolectric.buildActivity(expected, intent).setup();
        return (T) controller.get();
    }

    /** The lifecycle of the activity follow built last. */
    public static org.robolectric.android.controller.ActivityController<? extends Activity> controller;

    /** Server data with no cities, articles, alerts, apps, versions or feedback. */
    public static JSONObject data() throws Exception {
        // org.json accepts the unquoted keys; alerts and versions are objects, the rest are
        // arrays.
        return new JSONObject("{cities:[],articles:[],alerts:{},apps:[],versions:{},feedback:[]}");
    }

    /** Adds count articles of the city with ids from firstId; a larger id is newer. */
    public static JSONObject articles(JSONObject data, String city, int firstId, int count) throws Exception {
        // Each id gets its own minute: id 75 gives day 1 + 75 / 1440 = 1, hour 75 / 60 % 24 = 1
        // and minute 75 % 60 = 15, so later ids sort as newer within a day.
        for (int id = firstId; id < firstId + count; id++) {
            data.getJSONArray("articles").put(new JSONObject().put("id", id).put("city", city)
                    .put("title", city + " title " + id).put("digest", "digest " + id).put("author", "author " + id)
                    .put("date", String.format("2026-11-%02d %02d:%02d:00", 1 + id / 1440, id / 60 % 24, id % 60))
                    .put("body", "body " + id).put("url", "http://m.housing.example/" + id).put("site_url", "")
                    .put("addresses", new JSONArray().put("street " + id)));
        }
        return data;
    }

    /** Starts the stub server with the data file and opens Splash, then Main once Splash starts it. */
    public static Main launch() throws Exception {
        return launch(null);
    }

    /** Starts the stub server with the given data and opens Splash, then Main once Splash starts it. */
    public static Main launch(JSONObject data) throws Exception {
        if (data == null) {
            StubServer.start();
        } else {
            StubServer.start(data.toString());
        }
        // Splash's work keeps running after setup returns, hence the wait for its started intent.
        Robolectric.buildActivity(Splash.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent on the queue for follow to take.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return follow(Main.class);
    }
}
