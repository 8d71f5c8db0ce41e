/*
 * Robolectric tests that broadcast wifi state and network changes to the app and check what
 * NetchgReceiver does in reply: history entries in the contimes preference, notification 100, the
 * stored ssid, the next alarm, refresh requests, and Watcher starts and stops. A local receiver
 * registered in setup counts refresh requests. assertRetryAt sets the shadow clock to a fixed time
 * of day to check how far ahead the retry alarm lands.
 */
package com.jalvelin.wifimatic;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import static com.jalvelin.wifimatic.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetchgReceiverTest {
	private NotificationManager notifications;
	private int refreshes;

	@Before
	public void setup() {
		prefs().edit().putBoolean("activate", true).apply();
		notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only ACTION_MAIN intents whose what extra is 1000 count as refreshes; the
				// default of 0 keeps other intents out.
				if (intent.getIntExtra("what", 0) == 1000) refreshes++;
			}
		}, new IntentFilter(Intent.ACTION_MAIN));
	}

	private void send(Intent intent) {
		app().sendBroadcast(intent);
		// Broadcasts reach receivers only when the main looper is drained.
		idle();
	}

	private void wifiState(int state) {
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	private void network(DetailedState state) {
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiNetwork(state)));
	}

	private void connect(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// The SSID must be set before the CONNECTED broadcast, because the receiver reads it from
		// the wifi manager at that point.
		shadowOf(wifi()).setConnectionInfo(info);
		network(DetailedState.CONNECTED);
	}

	private String newestEntry() throws Exception {
		// Index 0 holds the newest entry; the one-element default keeps getString(0) from throwing
		// when nothing has been logged.
		return new JSONArray(prefs().getString("contimes", "[\"\"]")).getString(0);
	}

	private String notification() {
		return shadowOf(shadowOf(notifications).getNotification(100)).getContentText().toString();
	}

	private void assertRetryAt(int hour, int minute, long delay) {
		// android.text.format.Time reads Robolectric's clock
		Calendar day = Calendar.getInstance();
		// Clearing zeroes the seconds and milliseconds, so the time of day is exact.
		day.clear();
		day.set(2020, Calendar.JUNE, 1, hour, minute);
		SystemClock.setCurrentTimeMillis(day.getTimeInMillis());
		// This is read after the clock is set, so the window in assertAlarm starts from the chosen
		// time.
		long before = System.currentTimeMillis();
		wifiState(WifiManager.WIFI_STATE_DISABLED);
		assertAlarm(1, delay, before);
	}

	@Test
	public void wifiOffLogsRetriesRefreshesAndStopsWatcher() throws Exception {
		prefs().edit().putInt("interval", 2).apply();
		// Interval index 2 at noon gives a retry in 600000 ms, which is ten minutes.
		assertRetryAt(12, 0, 600000);
		assertEquals("\u25E6 Disabled", newestEntry());
		assertEquals(1, refreshes);
		assertTrue(watcherStopped());
	}

	@Test
	public void nightRuleWaitsUntilQuarterPastSix() {
		prefs().edit().putInt("interval", 8).apply();
		// With the eight-hour interval, midnight waits 22500000 ms and 05:59 waits 960000 ms, so
		// both land on 06:15; at 06:00 the full 28800000 ms applies.
		assertRetryAt(0, 0, 22500000);
		assertRetryAt(5, 59, 960000);
		assertRetryAt(6, 0, 28800000);
	}

	@Test
	public void wifiOnSetsTwoMinuteCheckOnlyWhenActive() {
		prefs().edit().putBoolean("activate", false).apply();
		wifiState(WifiManager.WIFI_STATE_ENABLED);
		assertNull(alarms().peekNextScheduledAlarm());
		prefs().edit().putBoolean("activate", true).apply();
		long before = System.currentTimeMillis();
		wifiState(WifiManager.WIFI_STATE_ENABLED);
		assertAlarm(0, 120000, before);
	}

	@Test
	public void connectedLogsNotifiesCancelsAlarmAndStartsWatcher() throws Exception {
		// A pending check alarm is set first so that its cancellation on connect can be seen.
		WifimaticActivity.setupalarm(app(), 0, 120000, true);
		connect("Home");
		assertEquals("\u2714 CONNECTED to \"Home\"", newestEntry());
		assertEquals("\"Home\" connection established", notification());
		assertEquals("\"Home\"", prefs().getString("ssid", null));
		assertNull(alarms().peekNextScheduledAlarm());
		assertEquals(1, refreshes);
		assertTrue(watcherStarted());
	}

	@Test
	public void placeholderSsidIsIgnored() {
		// No SSID is set, so the wifi manager reports its default one, and the receiver is
		// expected to skip that entirely.
		network(DetailedState.CONNECTED);
		assertFalse(prefs().contains("contimes"));
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(prefs().contains("ssid"));
	}

	@Test
	public void disconnectIsLoggedAndNotifiedOncePerConnection() throws Exception {
		long before = System.currentTimeMillis();
		network(DetailedState.DISCONNECTED);
		// A disconnect with no connection before it still schedules a check and sends a refresh,
		// but logs and notifies nothing.
		assertAlarm(0, 120000, before);
		assertFalse(prefs().contains("contimes"));
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(1, refreshes);

		connect("Home");
		network(DetailedState.DISCONNECTED);
		assertEquals("\u2716 DISCONNECTED", newestEntry());
		assertEquals("Disconnected", notification());
		assertFalse(prefs().contains("ssid"));
		network(DetailedState.DISCONNECTING);
		assertEquals(3, refreshes);
	}

	@Test
	public void sameNotificationTextIsNotPostedTwice() {
		connect("Home");
		notifications.cancelAll();
		// cancelAll empties the shadow's list, so a second post with the same text would show up
		// here.
		connect("Home");
		assertEquals(0, shadowOf(notifications).size());
	}
}
