/*
 * Handles the alarm broadcast that switches wifi while the "activate" preference is on, reading an
 * "action" extra where 0 asks to turn wifi off and any other value asks to turn it on. Turning off
 * happens only while wifi is not connected; if it is connected, the pending alarm is cancelled and
 * the Watcher service started instead. Turning on is skipped in airplane mode, and if wifi is
 * already on, Watcher starts and the alarm is set again so the check repeats.
 */
package com.jalvelin.wifimatic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

public class AReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp;

		sp= PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());
		boolean activate = sp.getBoolean("activate", false);

		if (activate) {
			// A missing extra defaults to 1, so such an intent takes the enable path.
			int onoff = intent.getIntExtra("action", 1);
			Log.d("wifimatic", "<A "+onoff);

			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			if (onoff == 0) {
				 if (!NetchgReceiver.isWifiConnected(context))
				{
					 Log.i("wifimatic","disabling wifi, not connected");
					 boolean wifioff = wm.setWifiEnabled(false);
					 if (!wifioff) {
		                  Log.e("wifimatic","failed disabling wifi");
		                  // If disabling fails, another alarm is set for TRY_FOR (two minutes) so
		                  // the step runs again.
		                  WifimaticActivity.setupalarm(context, 0, WifimaticActivity.TRY_FOR,true);
		          	}
				} else {
					 Log.i("wifimatic","not disabling wifi, connected");
					 WifimaticActivity.cancelalarm(context);
					 Intent watcherIntent=new Intent(context, Watcher.class);
			        context.startService(watcherIntent);
				}
			} else {
					if (isAirplaneModeOn(context)) {
					// airplane mode: leave wifi as it is
				} else {
					if (!wm.isWifiEnabled()) {
						Log.i("wifimatic","enabling wifi, try to connect");
						wm.setWifiEnabled(true);
					} else {
						Intent watcherIntent=new Intent(context, Watcher.class);
						context.startService(watcherIntent);

					   WifimaticActivity.setupalarm(context, 0,WifimaticActivity.TRY_FOR,true);
					}
				}
			}
		}
	}

	/**
	 * Reads the airplane-mode system setting; an absent value counts as off.
	 */
	private static boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
}
