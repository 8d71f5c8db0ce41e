/*
 * Robolectric tests of WifimaticActivity's four pages held in a ViewPager: the header text, the
 * wifi state list, the connection history, the settings controls and the about text. start builds
 * a visible activity and drains the looper; onPage switches pages and returns a view from the page
 * now shown. Some tests take the startup alarm off the shadow first, so that the alarm set by
 * their own action is the one checked.
 */
package com.jalvelin.wifimatic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import static com.jalvelin.wifimatic.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifimaticActivityTest {
	private ActivityController<WifimaticActivity> controller;
	private WifimaticActivity activity;
	private ViewPager pager;

	private void start() {
		// setup runs the activity through create, start and resume, and visible attaches its
		// window so the pager lays out its pages.
		controller = Robolectric.buildActivity(WifimaticActivity.class).setup().visible();
		activity = controller.get();
		pager = (ViewPager) activity.findViewById(R.id.mypager);
		idle();
	}

	private <T extends View> T onPage(int position, int id) {
		pager.setCurrentItem(position);
		idle();
		// Callers pass 0 when they only need the page change, and they ignore the result.
		return (T) activity.findViewById(id);
	}

	@Test
	public void startShowsStatePageAdAndSetsAlarm() {
		long before = System.currentTimeMillis();
		start();
		assertEquals("WIFI STATE \u25b6", header(activity));
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Wifi status (hold to toggle): Enabled", rows(activity, "statelist").get(0));
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		// Starting the activity schedules the enable alarm one second out.
		assertAlarm(1, 1000, before);
	}

	@Test
	public void movingToAPagePutsItsTitleInTheHeader() {
		start();
		onPage(1, 0);
		assertEquals("\u25c0 CONNECTION HISTORY \u25b6", header(activity));
		onPage(3, 0);
		assertEquals("\u25c0 ABOUT", header(activity));
	}

	@Test
	public void statePageShowsConnectionAndReadsAgain() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.1"));
		shadowOf(info).setLinkSpeed(54);
		shadowOf(info).setRssi(-60);
		shadowOf(info).setMacAddress("66:77:88:99:aa:bb");
		// The connection info goes in before start, so the first read already lists all seven
		// rows.
		shadowOf(wifi()).setConnectionInfo(info);
		start();
		assertEquals("[Wifi status (hold to toggle): Enabled, SSID: \"Home\", BSSID: 00:11:22:33:44:55, IP Address: 192.168.0.1, "
				+ "Link speed: 54Mbps, Signal Strength: -60 dBm, MAC Address: 66:77:88:99:aa:bb]", rows(activity, "statelist").toString());

		wifi().setWifiEnabled(false);
		// After notifylist and a looper drain, the list shows the new state.
		NetchgReceiver.notifylist(app());
		idle();
		assertEquals("[Wifi status (hold to toggle): Disabled]", rows(activity, "statelist").toString());

		// read again 3 s after the page is made, not before
		controller.pause();
		wifi().setWifiEnabled(true);
		start();
		wifi().setWifiEnabled(false);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(7, rows(activity, "statelist").size());
		// At two seconds the old seven rows remain; at three seconds the list is read again and
		// shows wifi disabled.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(1, rows(activity, "statelist").size());
	}

	@Test
	public void longPressOnFirstRowTogglesWifi() {
		start();
		ListView list = (ListView) pager.findViewWithTag("statelist");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertFalse(wifi().isWifiEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals("[Wifi status (hold to toggle): Disabled]", rows(activity, "statelist").toString());
		// A long press on row 1 is not handled and returns false.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 1, 1));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertTrue(wifi().isWifiEnabled());
	}

	@Test
	public void historyPageShowsNewestFirstWithTimes() {
		start();
		// An empty history shows one row with an empty time.
		assertEquals("[Empty: ]", rows(activity, "historylist").toString());
		WifimaticActivity.logconnection(app(), "first");
		WifimaticActivity.logconnection(app(), "second");
		NetchgReceiver.notifylist(app());
		idle();
		List<String> rows = rows(activity, "historylist");
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).matches("second: \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(rows.get(1).startsWith("first: "));

		long now = System.currentTimeMillis();
		// Entries older than a day show a day number, a word, a four-digit year and the time,
		// instead of the time alone.
		assertTrue(WifimaticActivity.totimestring(now - 86400000L).matches("\\d+ \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void historyKeepsNewestHundredAndRepeatsOnce() throws Exception {
		for (int i = 0; i <= 100; i++) WifimaticActivity.logconnection(app(), "e" + i);
		// The 101 entries drop e0 to stay at 100. The repeated e100 is not stored again; if it
		// were, e1 would also be dropped and index 99 would hold e2.
		WifimaticActivity.logconnection(app(), "e100");
		JSONArray texts = new JSONArray(prefs().getString("contimes", ""));
		assertEquals(100, texts.length());
		assertEquals("e100", texts.get(0));
		assertEquals("e1", texts.get(99));
		assertEquals(100, new JSONArray(prefs().getString("contime", "")).length());
	}

	@Test
	public void activateToggleStoresAndSetsOrCancelsAlarm() {
		start();
		ToggleButton activate = onPage(2, R.id.toggleButton1);
		// This takes the startup alarm off the list, so only the alarm from the click is checked.
		alarms().getNextScheduledAlarm();
		long before = System.currentTimeMillis();
		activate.performClick();
		assertTrue(prefs().getBoolean("activate", false));
		assertAlarm(1, 1000, before);

		// Switching activate off cancels the alarm and stops Watcher.
		activate.performClick();
		assertFalse(prefs().getBoolean("activate", true));
		assertNull(alarms().peekNextScheduledAlarm());
		assertTrue(watcherStopped());
	}

	@Test
	public void wifiFixToggleStartsWatcherOnlyWithActivate() {
		// A stored count lets the end of the test show that using the fix with activate on removes
		// it.
		prefs().edit().putInt("count", 9).apply();
		start();
		ToggleButton fix = onPage(2, R.id.toggleButton2);
		// With activate off, turning the fix on stores it but stops Watcher rather than starting
		// it.
		fix.performClick();
		assertTrue(prefs().getBoolean("wifilock", false));
		assertFalse(watcherStarted());
		assertTrue(watcherStopped());

		((ToggleButton) activity.findViewById(R.id.toggleButton1)).performClick();
		fix.performClick();
		fix.performClick();
		assertTrue(watcherStarted());
		assertFalse(prefs().contains("count"));
	}

	@Test
	public void intervalSpinnerStoresIndexAndSetsAlarm() {
		prefs().edit().putBoolean("activate", true).apply();
		start();
		Spinner spinner = onPage(2, R.id.spinner1);
		// There are nine choices, from one minute to eight hours; the preference keeps the index,
		// not a duration.
		assertEquals(9, spinner.getCount());
		assertEquals("1 minute", spinner.getItemAtPosition(0));
		assertEquals("8 hours", spinner.getItemAtPosition(8));
		alarms().getNextScheduledAlarm();
		long before = System.currentTimeMillis();
		spinner.setSelection(4);
		// The selection listener runs only when the looper is drained.
		idle();
		assertEquals(4, prefs().getInt("interval", 0));
		assertAlarm(1, 1000, before);
	}

	@Test
	public void aboutPageShowsVersion() {
		start();
		TextView about = onPage(3, R.id.textView2abt);
		assertEquals("Wifi Matic version 1.0 (1)", about.getText().toString());
	}

	@Test
	public void notificationsClearedOnResumeAndPause() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(100, new Notification());
		start();
		assertEquals(0, shadowOf(nm).size());
		nm.notify(100, new Notification());
		// A notification posted while the activity is running is cleared again on pause, just as
		// the one posted before start was cleared on resume.
		controller.pause();
		assertEquals(0, shadowOf(nm).size());
	}
}
