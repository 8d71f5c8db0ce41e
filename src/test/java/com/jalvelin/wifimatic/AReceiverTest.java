/*
 * Robolectric tests that drive the alarm-triggered receiver: each test schedules an alarm through
 * WifimaticActivity.setupalarm, fires its pending intent at once, drains the main looper and then
 * checks the wifi state, the next pending alarm and whether the Watcher service was started.
 * Action 1 acts as the enable alarm and action 0 as the connection check. setup switches the
 * activate preference on and clears NetchgReceiver's static ConnectivityManager, so the shadow set
 * up by wifiConnected is the one that gets read.
 */
package com.jalvelin.wifimatic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jalvelin.wifimatic.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AReceiverTest {
	@Before
	public void setup() throws Exception {
		prefs().edit().putBoolean("activate", true).apply();
		// NetchgReceiver keeps the first ConnectivityManager it gets; each test has a new one
		Field cached = NetchgReceiver.class.getDeclaredField("connManager");
		cached.setAccessible(true);
		// The field is static, so null serves as the target object.
		cached.set(null, null);
	}

	private void fireAlarm(int action) throws Exception {
		WifimaticActivity.setupalarm(app(), action, 1000L, true);
		// getNextScheduledAlarm removes the alarm from the shadow's list, so later peeks see only
		// alarms the receiver itself scheduled.
		alarms().getNextScheduledAlarm().operation.send();
		idle();
	}

	private void wifiConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				wifiNetwork(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED));
	}

	@Test
	public void enableAlarmTurnsWifiOnOrStartsWatcherAndChecks() throws Exception {
		wifi().setWifiEnabled(false);
		fireAlarm(1);
		assertTrue(wifi().isWifiEnabled());
		assertNull(alarms().peekNextScheduledAlarm());
		assertFalse(watcherStarted());

		long before = System.currentTimeMillis();
		// With wifi already on, the same alarm starts Watcher and schedules a check alarm two
		// minutes out.
		fireAlarm(1);
		assertTrue(watcherStarted());
		assertAlarm(0, 120000, before);
	}

	@Test
	public void enableAlarmDoesNothingWhenInactiveOrInAirplaneMode() throws Exception {
		wifi().setWifiEnabled(false);
		prefs().edit().putBoolean("activate", false).apply();
		fireAlarm(1);
		assertFalse(wifi().isWifiEnabled());

		prefs().edit().putBoolean("activate", true).apply();
		// Android reads this moved setting from Settings.Global; Robolectric keeps it where it is written
		Settings.System.putInt(app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		fireAlarm(1);
		assertFalse(wifi().isWifiEnabled());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void checkAlarmTurnsWifiOffWhenNotConnected() throws Exception {
		wifiConnected(false);
		fireAlarm(0);
		assertFalse(wifi().isWifiEnabled());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void checkAlarmKeepsWifiWhenConnected() throws Exception {
		wifiConnected(true);
		fireAlarm(0);
		assertTrue(wifi().isWifiEnabled());
		assertTrue(watcherStarted());
		// an alarm still pending is cancelled
		WifimaticActivity.setupalarm(app(), 0, 1000L, true);
		// peek leaves the alarm in the list, so the null below shows that the receiver cancelled
		// it.
		alarms().peekNextScheduledAlarm().operation.send();
		idle();
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void failedWifiOffTriesAgainInTwoMinutes() throws Exception {
		wifiConnected(false);
		// setWifiEnabled now fails, so the receiver cannot turn wifi off and has to schedule
		// another check.
		shadowOf(wifi()).setWifiModifiable(false);
		long before = System.currentTimeMillis();
		fireAlarm(0);
		assertAlarm(0, 120000, before);
	}
}
