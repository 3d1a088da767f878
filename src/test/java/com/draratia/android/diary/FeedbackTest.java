/*
 * Robolectric tests that drive the feedback screen and the checks Main makes at start-up, against
 * a StubServer loaded with JSON from AppRunner.data(). Each test builds its activities itself and
 * changes the stub's replies or the network type between steps. It then waits on toasts, dialogs,
 * preferences and list counts rather than on fixed delays, except where it must show that
 * something did not happen. The device id set before every test is what the uuid of each feedback
 * entry is matched against. The stub's shared state (events, collectorRefuses) carries from one
 * step to the next within a test.
 */
package com.draratia.android.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.diary.activity.Feedback;
import com.draratia.android.diary.activity.Main;
import com.draratia.android.diary.activity.Splash;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Before
    public void device() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("device-1");
    }

    /**
     * Builds one feedback entry as the stub serves it. An empty answer marks the entry unanswered
     * and gets the zero answer_time; otherwise both times follow from id, and question(1, ...) has
     * the text "question 1".
     */
    private static JSONObject question(int id, String uuid, String answer) throws Exception {
        return new JSONObject().put("id", id).put("uuid", uuid).put("question", "question " + id)
                .put("question_time", "2026-11-0" + id + " 10:00:00").put("answer", answer)
                .put("answer_time", answer.isEmpty() ? "0000-00-00 00:00:00" : "2026-11-0" + id + " 12:00:00");
    }

    /**
     * Renders the adapter's row at position without a recycled view and reads the TextView with
     * the given id, so the text comes from the adapter even when no row is laid out.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aQuestionIsSentAndListedWithTheAnswers() throws Exception {
        JSONObject data = AppRunner.data();
        // Of these three entries only the first belongs to this device and is answered. The second
        // has another uuid, and the third is unanswered with the time "today". The wait below
        // expects a single listed row.
        data.getJSONArray("feedback").put(question(1, "device-1", "answer 1")).put(question(2, "other", "x"))
                .put(question(3, "device-1", "").put("question_time", "today"));
        StubServer.start(data.toString());
        final Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
        final ListView list = (ListView) feedback.findViewById(R.id.feedbackList);
        AppRunner.waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(row(list, 0, R.id.feedback_answer_textview).startsWith("answer 1"));
        // Submitting with the box empty is refused with a toast.
        feedback.findViewById(R.id.feedback_submit).performClick();
        AppRunner.waitFor(() -> feedback.getString(R.string.error_can_not_be_empty).equals(ShadowToast.getTextOfLatestToast()));
        TextView box = (TextView) feedback.findViewById(R.id.feedbackarea);
        box.setText("怎样换城市？");
        // A network type of -1 stops the submit at the availability check; switching back to a
        // mobile network lets the same text go through.
        AppRunner.network(-1);
        feedback.findViewById(R.id.feedback_submit).performClick();
        AppRunner.waitFor(() -> feedback.getString(R.string.info_network_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        AppRunner.network(android.net.ConnectivityManager.TYPE_MOBILE);
        feedback.findViewById(R.id.feedback_submit).performClick();
        // The progress dialog is up while the stub handles the post; the success toast then comes
        // with the box cleared.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AppRunner.waitFor(() -> feedback.getString(R.string.info_feedback_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", box.getText().toString());
        // Two rows now: the answered entry and the question just sent.
        AppRunner.waitFor(() -> list.getAdapter().getCount() == 2);
        // Newest first; an unanswered question shows the no-answer text.
        assertTrue(row(list, 0, R.id.feedback_question_textview).startsWith("怎样换城市？"));
        assertEquals(feedback.getString(R.string.no_answer), row(list, 0, R.id.feedback_answer_textview));
    }

    @Test
    public void cancellingTheProgressStopsTheCallback() throws Exception {
        // No feedback entries are served here; only the submit and its cancellation matter.
        StubServer.start(AppRunner.data().toString());
        final Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
        ((TextView) feedback.findViewById(R.id.feedbackarea)).setText("问题");
        // The server answers only once the dialog is cancelled.
        synchronized (StubServer.class) {
            feedback.findViewById(R.id.feedback_submit).performClick();
            AppRunner.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        }
        // The pause and the idle give a late reply time to reach the main looper. The unchanged
        // box and the missing success toast then show that the callback was dropped, not just
        // slow.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("问题", ((TextView) feedback.findViewById(R.id.feedbackarea)).getText().toString());
        assertTrue(!feedback.getString(R.string.info_feedback_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNewAnswerAtALaterStartBringsTheDialogAndTheMarks() throws Exception {
        JSONObject data = AppRunner.data();
        // This device has one answered question out of two, so the first start stores 1 as
        // feedBackNum and sets no new-feedback mark.
        data.getJSONArray("feedback").put(question(1, "device-1", "answer 1")).put(question(2, "device-1", ""));
        Main first = AppRunner.launch(data);
        AppRunner.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(first).getInt("feedBackNum", 0) == 1);
        assertTrue(!PreferenceUtils.hasNewFeedback(first));
        // Stopping the first Main before building the next stands for a later start of the app.
        AppRunner.controller.pause().stop();
        // The same answers at a later start bring nothing.
        Main second = Robolectric.buildActivity(Main.class).setup().get();
        // A fixed pause is used because this start is expected to change nothing, so there is no
        // state to wait for.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!PreferenceUtils.hasNewFeedback(second));
        // Answering question 2 raises the answered count from 1 to 2. The third start sees this as
        // new feedback: the flag is set and a prompt dialog appears.
        StubServer.answer(2, "answer 2");
        final Main third = Robolectric.buildActivity(Main.class).setup().get();
        AppRunner.waitFor(() -> PreferenceUtils.hasNewFeedback(third));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(third.getString(R.string.feedback_prompt_content), shadowOf(dialog).getMessage());
        // Accepting the prompt opens the Feedback screen.
        AppRunner.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Feedback.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaterLaunchOffersTheShortcutOnce() throws Exception {
        AppRunner.launch(AppRunner.data());
        AppRunner.controller.pause().stop();
        // The offer is checked on the second build of Main, after the first has been stopped.
        Main second = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.info_confirm_add_shortcut), shadowOf(offer).getMessage());
        AppRunner.press(offer, DialogInterface.BUTTON_POSITIVE);
        // The newest broadcast is the install request sent when the offer was accepted; its
        // shortcut intent must resolve to Splash.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(second.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Splash.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // Clearing the recorded dialogs lets the third launch be judged alone: it shows either no
        // dialog or one that is not the shortcut offer.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Main.class).setup();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(latest == null || !second.getString(R.string.info_confirm_add_shortcut).equals(shadowOf(latest).getMessage()));
    }

    @Test
    public void eventsReachTheTrackersAndTheCollectorKeepsARefusedOne() throws Exception {
        Main main = AppRunner.launch(AppRunner.data());
        // The tracker's name and version come from the app, here "diary" and "2.1".
        assertEquals("diary", MobClickCombiner.getAppName(main));
        assertEquals("2.1", MobClickCombiner.getAppVersionName(main));
        MobClickCombiner.onEvent(main, "search");
        boolean logged = false;
        // Each tracked event is logged under the MobclickAgent tag, so a matching entry shows the
        // event reached that tracker.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            logged |= item.msg.equals("onEvent search");
        }
        assertTrue(logged);
        SharedPreferences queue = main.getSharedPreferences("calleventqueue", 0);
        // While the collector refuses, both share events stay in the calleventqueue preferences,
        // one entry each, and the stub receives nothing.
        StubServer.collectorRefuses = true;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("city", "bj");
        MobClickCombiner.onEvent(main, "share", "weibo", params);
        MobClickCombiner.onEvent(main, "share", "mail", params);
        Thread.sleep(500);
        assertEquals(2, queue.getAll().size());
        assertTrue(StubServer.events.isEmpty());
        StubServer.collectorRefuses = false;
        // Once the collector accepts again, sending a third event also flushes the two queued
        // ones: the queue empties and all three labels arrive.
        MobClickCombiner.onEvent(main, "share", "qq", params);
        AppRunner.waitFor(() -> queue.getAll().isEmpty() && StubServer.events.size() >= 3);
        String sent = StubServer.events.toString();
        assertTrue(sent.contains("label=weibo") && sent.contains("label=mail") && sent.contains("label=qq"));
        // The first event the stub received starts with its timestamp parameter.
        assertTrue(StubServer.events.get(0).startsWith("timestamp="));
        // A label with a space arrives percent-encoded, as %20.
        MobClickCombiner.onEvent(main, "share", "two words", params);
        AppRunner.waitFor(() -> queue.getAll().isEmpty() && StubServer.events.toString().contains("label=two%20words"));
    }
}
