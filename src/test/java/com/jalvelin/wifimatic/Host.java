/*
 * Static helpers shared by the tests for reading the Robolectric application: its preferences, its
 * wifi and alarm services, the activity's header and list rows, and whether Watcher was started or
 * stopped. Every helper resolves through app(), so all of them see the same per-test environment.
 */
package com.jalvelin.wifimatic;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the tests read off the Android host. */
class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	static void idle() {
		// Receivers, pending intents and posted runnables run only when the main looper is
		// drained, so tests call this after each such step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The pending alarm carries this action and fires delay ms after before, by the real clock. */
	static void assertAlarm(int action, long delay, long before) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getIntExtra("action", -1));
		// Example: a before of 1000 and a delay of 120000 accept any trigger time from 121000 up
		// to the current time plus 120000.
		assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
	}

	static String header(WifimaticActivity activity) {
		// Robolectric's ViewAnimator shadow always writes the second child
		return ((TextView) activity.ts.getChildAt(1)).getText().toString();
	}

	/** The rows of the list with this tag, as "name: value". */
	static List<String> rows(WifimaticActivity activity, String tag) {
		ListView list = (ListView) activity.findViewById(R.id.mypager).findViewWithTag(tag);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter build each row afresh, so every row counts,
			// whether it is visible or not.
			View row = list.getAdapter().getView(i, null, list);
			// An empty value still gets the separator, as in "Empty: ".
			rows.add(((TextView) row.findViewById(R.id.textViewlist1)).getText() + ": " + ((TextView) row.findViewById(R.id.textViewlist2)).getText());
		}
		return rows;
	}

	/** Wifi's network info in this state, as Android gives it. */
	static NetworkInfo wifiNetwork(NetworkInfo.DetailedState state) {
		// Subtype 0 and available; isConnected is true only for CONNECTED.
		return ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED);
	}

	static boolean watcherStarted() {
		// getNextStartedService takes the intent off the shadow's queue, so successive calls check
		// successive starts; an empty queue gives false.
		return isWatcher(shadowOf(app()).getNextStartedService());
	}

	static boolean watcherStopped() {
		return isWatcher(shadowOf(app()).getNextStoppedService());
	}

	private static boolean isWatcher(Intent service) {
		return service != null && service.getComponent().getClassName().equals(Watcher.class.getName());
	}
}
