/*
 * Robolectric tests of the common library: the update check, its version comparison and what's-new
 * message, the location-provider dialog, the styled tab host, and the preference, network,
 * manifest and marquee helpers. Each test builds its own activity or uses the application context.
 * Each test that needs server data restarts the stub server with the JSON it needs, so no test
 * relies on data another test served.
 */
package com.draratia.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.draratia.android.common.lib.UpdateThread;
import com.draratia.android.common.ui.group.GroupListener;
import com.draratia.android.common.ui.tab.StyleTab;
import com.draratia.android.common.ui.tab.StyleTabHost;
import com.draratia.android.common.ui.view.AlwaysMarqueeTextView;
import com.draratia.android.common.util.LocationUtils;
import com.draratia.android.common.util.ManifestData;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.SharePreferenceUtils;
import com.draratia.android.diary.AppRunner;
import com.draratia.android.diary.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    /**
     * Starts from the empty fixture data and adds a "notes" entry under versions, with the given
     * last_version and a fixed whats_new text; "notes" is the app name that check and getWhatsNew
     * pass.
     */
    private static JSONObject versions(String version) throws Exception {
        JSONObject data = AppRunner.data();
        data.getJSONObject("versions").put("notes", new JSONObject().put("last_version", version).put("whats_new", "更快"));
        return data;
    }

    /**
     * Runs one update check for app "notes" at installed version "1.0", with downloading on or off
     * as given, and returns the single result it reported.
     */
    private static Boolean check(Context context, boolean download) throws Exception {
        final List<Boolean> results = new ArrayList<Boolean>();
        // The callback runs on the update thread; join makes its add to the list visible to this
        // thread.
        UpdateThread thread = new UpdateThread(result -> results.add(result), context, download, "1.0", "notes");
        thread.start();
        // join waits at most ten seconds, so a hung run leaves the list empty and fails the
        // assertion below instead of blocking.
        thread.join(10000);
        // Each run reports once.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void theUpdateThreadKeepsTheVersionDownloadsAndInstalls() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServer.start(versions("1.0").toString());
        // With the same version, the run still reports true, stores the server's version under
        // new_version and starts nothing, so true means the check succeeded, not that an update
        // exists.
        assertTrue(check(activity, true));
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(activity).getString("new_version", ""));
        assertFalse(UpdateThread.needUpdate(activity, "1.0"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Server now offers 1.2: the package is downloaded to the fixed path and the installer is
        // started.
        StubServer.start(versions("1.2").toString());
        File apk = new File("/sdcard/appdata/app.apk");
        try {
            assertTrue(check(activity, true));
            assertTrue(UpdateThread.needUpdate(activity, "1.0"));
            // The written file must hold exactly the bytes served, here the text "notes 1.2".
            assertEquals("notes 1.2", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // A download that can't be written is a failure, and nothing is installed.
            apk.delete();
            // A directory with a child at the package path cannot be replaced by a file, which
            // forces the write to fail.
            new File(apk, "in-the-way").mkdirs();
            assertFalse(check(activity, true));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            new File(apk, "in-the-way").delete();
            apk.delete();
            apk.getParentFile().delete();
            apk.getParentFile().getParentFile().delete();
        }
        // A non-numeric last_version with downloading off must report false, unlike the numeric
        // cases above.
        StubServer.start(versions("beta").toString());
        assertFalse(check(activity, false));
    }

    @Test
    public void whatsNewReachesTheHandlerAndVersionsCompareAsNumbers() throws Exception {
        StubServer.start(versions("1.2").toString());
        final List<String> replies = new ArrayList<String>();
        // The handler is bound to the main looper, so handleMessage runs only while waitFor idles
        // it; the list is touched only on the main thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.getData().getString(UpdateThread.HANDLER_DATA_KEY));
            }
        };
        // getWhatsNew runs on its own thread and reports through the handler, with the reply text
        // in the message data under HANDLER_DATA_KEY.
        new Thread(() -> UpdateThread.getWhatsNew(handler, "notes")).start();
        AppRunner.waitFor(() -> replies.size() == 1);
        // The reply is the app's JSON entry, so its whats_new is the text that versions() put
        // there.
        assertEquals("更快", new JSONObject(replies.get(0)).getString("whats_new"));
        // The parts compare as integers: 10 beats both 09 and 9; a longer version with an equal
        // prefix is newer; equal versions give false, so true means strictly newer.
        assertTrue(UpdateThread.versionCompare("1.10", "1.09"));
        assertTrue(UpdateThread.versionCompare("1.10", "1.9"));
        assertTrue(UpdateThread.versionCompare("2.1.1", "2.1"));
        assertFalse(UpdateThread.versionCompare("1.1", "1.10"));
        assertFalse(UpdateThread.versionCompare("2.0", "2.0"));
    }

    @Test
    public void withBothLocationProvidersOffADialogLeadsToTheSettings() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationUtils.checkNetProvider(activity, "定位", "请打开定位", "设置", "无法打开设置");
        // One provider on is enough, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationUtils.checkNetProvider(activity, "定位", "请打开定位", "设置", "无法打开设置");
        // The second argument becomes the dialog's message; the positive button opens the location
        // source settings.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请打开定位", shadowOf(dialog).getMessage());
        AppRunner.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theTabHostTellsItsListenerAndRedrawsOnlyWhenSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two tabs, each with on and off icons and the view it shows; laid out 200 px wide, each
        // tab spans 100 px.
        StyleTabHost host = new StyleTabHost(activity, null);
        View[] views = {new View(activity), new View(activity)};
        host.addTab(new StyleTab("a", R.drawable.home_icon_on, R.drawable.home_icon_off, views[0]));
        host.addTab(new StyleTab("b", R.drawable.star_icon_on, R.drawable.star_icon_off, views[1]));
        FrameLayout root = new FrameLayout(activity);
        root.addView(host, 200, 50);
        activity.setContentView(root);
        // Idling runs layout, so the host has its width before the touches.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Integer> chosen = new ArrayList<Integer>();
        // The listener is set after the tabs are added, so adding them reports nothing and chosen
        // starts empty.
        host.setListener(new GroupListener() {
            @Override
            public void sendVisibleId(int id) {
                chosen.add(id);
            }
        });
        // x = 150 falls in the second 100 px slot, so index 1 is chosen and the first tab's view
        // is hidden.
        host.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 150, 10, 0));
        assertEquals(1, (int) chosen.get(0));
        assertEquals(View.GONE, views[0].getVisibility());
        // A move past the right edge stays on the last tab.
        host.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 250, 10, 0));
        assertEquals(1, (int) chosen.get(1));
        assertEquals(View.VISIBLE, views[1].getVisibility());
        // Choosing a tab and renaming it in code reaches neither the listener nor the views:
        // chosen keeps its two touch reports and view 0 stays hidden.
        host.setActiveTab(0);
        host.setTabName("c", 0);
        assertEquals(2, chosen.size());
        assertEquals(View.GONE, views[0].getVisibility());
    }

    @Test
    public void theUtilitiesReadPreferencesNetworkManifestAndFocus() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An unset key reads as null, not as an empty string.
        assertNull(SharePreferenceUtils.getStringValue(app, "k"));
        SharePreferenceUtils.setStringValue(app, "k", "v");
        assertEquals("v", SharePreferenceUtils.getStringValue(app, "k"));
        // getPrivateEdit and getPrivatePreference use the same named file "own", so the committed
        // int reads back.
        new SharePreferenceUtils().getPrivateEdit(app, "own").putInt("n", 3).commit();
        assertEquals(3, new SharePreferenceUtils().getPrivatePreference(app, "own").getInt("n", 0));
        // Mobile counts as available but not as wifi; -1 leaves no active network, so both checks
        // are false.
        AppRunner.network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(NetworkUtils.isNetworkAvailable(app));
        assertFalse(NetworkUtils.isWifi(app));
        AppRunner.network(ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkUtils.isWifi(app));
        AppRunner.network(-1);
        assertFalse(NetworkUtils.isNetworkAvailable(app) || NetworkUtils.isWifi(app));
        // downLoadImage must return exactly the bytes of the icon file that the stub serves for
        // that path.
        StubServer.start(AppRunner.data().toString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/icons/notes.png").toPath()),
                NetworkUtils.downLoadImage("http://api.vendor.example/icons/notes.png"));
        // Both keys are read back with the values the test manifest gives them.
        assertEquals("default", ManifestData.getString(app, "UMENG_CHANNEL"));
        assertEquals("on", ManifestData.get(app, "UMENG_EXCHANGE"));
        // The marquee view reports focus even though nothing requested it.
        assertTrue(new AlwaysMarqueeTextView(app).isFocused());
    }
}
