/*
 * Robolectric tests of the Watcher service and the wifilock preference. With the preference on and
 * wifi enabled, the service holds one wifi lock until it is destroyed. Each create raises the
 * count preference, and the fix switches itself off once the count is high enough.
 */
package com.jalvelin.wifimatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import static com.jalvelin.wifimatic.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatcherTest {
	@Test
	public void holdsWifiLockUntilDestroyed() {
		prefs().edit().putBoolean("wifilock", true).apply();
		ServiceController<Watcher> watcher = Robolectric.buildService(Watcher.class).create().startCommand(0, 1);
		assertEquals(1, shadowOf(wifi()).getActiveLockCount());
		assertEquals(1, prefs().getInt("count", 0));
		assertTrue(ShadowToast.showedToast("Wifimatic fix applied"));
		assertTrue(prefs().getBoolean("wifilock", false));
		watcher.destroy();
		assertEquals(0, shadowOf(wifi()).getActiveLockCount());
	}

	@Test
	public void stopsItselfWithFixOffAndTakesNoLockWithWifiOff() {
		Watcher watcher = Robolectric.buildService(Watcher.class).create().get();
		// Without wifilock set, creating the service is enough for it to stop itself.
		assertTrue(shadowOf(watcher).isStoppedBySelf());

		prefs().edit().putBoolean("wifilock", true).apply();
		wifi().setWifiEnabled(false);
		watcher = Robolectric.buildService(Watcher.class).create().get();
		assertFalse(shadowOf(watcher).isStoppedBySelf());
		// With wifi off, the service keeps running but takes no lock.
		assertEquals(0, shadowOf(wifi()).getActiveLockCount());
	}

	@Test
	public void fixTurnsItselfOffOnceCountPassesFifteen() {
		prefs().edit().putBoolean("wifilock", true).putInt("count", 15).apply();
		Robolectric.buildService(Watcher.class).create().destroy();
		assertTrue(prefs().getBoolean("wifilock", false));
		// Count 15 becomes 16 on the first create, with the fix still on; the second create leaves
		// 17 and turns the fix off.
		Robolectric.buildService(Watcher.class).create();
		assertEquals(17, prefs().getInt("count", 0));
		assertFalse(prefs().getBoolean("wifilock", true));
	}
}
