/*
 * Collects alert objects from JSON replies into a process-wide queue and later turns every queued
 * alert into a dialog. checkData and actionAlerts share two static collections under the class
 * lock, so replies that arrive on worker threads never interleave with showing.
 */
package com.draratia.android.common.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.draratia.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Keeps the alerts that server replies carry and shows each one once.
 */
public class AppAlert {
	/**
	 * Queued alerts in arrival order; actionAlerts empties it after showing.
	 */
	private static final ArrayList<JSONObject> alerts = new ArrayList<JSONObject>();
	/**
	 * The toString text of every alert ever queued; it is never cleared, so an alert that was
	 * already shown is not queued again.
	 */
	private static final HashSet<String> kept = new HashSet<String>();

	/**
	 * Keeps the reply's alert unless the same alert was kept before.
	 */
	public static synchronized void checkData(JSONObject reply) {
		// A null reply, or one without an "alert" object, adds nothing.
		JSONObject alert = reply == null ? null : reply.optJSONObject("alert");
		// add returns false when the text is already present, which is what skips a repeat.
		if (alert != null && kept.add(alert.toString())) {
			alerts.add(alert);
		}
	}

	/**
	 * Every dialog gets the same two labels; the cancel button has a null listener, so it only
	 * dismisses.
	 */
	public static synchronized void actionAlerts(final Context context, String confirmLabel, String cancelLabel) {
		for (JSONObject alert : alerts) {
			// Read here so the click listener captures this alert's link; it is empty when the
			// alert has no url field.
			final String url = alert.optString("url");
			new AlertDialog.Builder(context).setTitle(alert.optString("title"))
					.setMessage(alert.optString("message"))
					.setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An alert without a url only closes on confirm.
							if (!StringUtils.isEmpty(url)) {
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}
					}).setNegativeButton(cancelLabel, null).show();
		}
		alerts.clear();
	}
}
