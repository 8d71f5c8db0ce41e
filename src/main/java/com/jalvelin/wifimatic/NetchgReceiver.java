/*
 * Reacts to wifi state and network state broadcasts while the "activate" preference is on, keeping
 * an alarm schedule, a connection log, a status notification and the Watcher service in step with
 * wifi. When wifi turns off, the next retry alarm is set and Watcher stopped; when wifi turns on
 * or the network drops, an alarm with TRY_FOR is set. A connection with a real SSID stores that
 * SSID in preferences, cancels the alarm and starts Watcher, and a later disconnect clears it.
 * After disable, disconnect and connect events a local broadcast tells the activity to refresh its
 * state list.
 */
package com.jalvelin.wifimatic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;

public class NetchgReceiver extends BroadcastReceiver {

	/**
	 * Static, so it is fetched once by isWifiConnected and then shared by every later call.
	 */
	private static ConnectivityManager connManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SharedPreferences sp;
		Log.d("wifimatic","<N "+action);
		sp= PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());
		boolean activate = sp.getBoolean("activate", false);

		if (activate) {
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifi_state = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				if (wifi_state == WifiManager.WIFI_STATE_DISABLED) {
					WifimaticActivity.logconnection(context, "\u25E6 Disabled");
					int intv = sp.getInt("interval", 0);
					long delay;

					Time now=new Time();
					now.setToNow();
					// Between midnight and 05:59 the retry is moved to 06:15 the same day; at
					// 02:00, for example, the delay is 4 h 15 min, or 15,300,000 ms. Otherwise the
					// delay is the configured interval, with index 0 when none is saved.
					if (now.hour>=0 && now.hour<6) {
						Log.d("wifimatic","Hour: "+now.hour+", try again at 6");
						Time tm=new Time();
						tm.setToNow();
						tm.hour=6;
						tm.minute = 15;
						delay=tm.toMillis(false)-now.toMillis(false);
					} else {
						delay= WifimaticActivity.intervals[intv];
					}
	
					WifimaticActivity.setupalarm(context, 1,  delay,true);
					Log.i("wifimatic", "Wifi is disabled");
			        Log.d("wifimatic","Next try in "+ delay);
					notifylist(context);
					// Stopping Watcher runs its onDestroy, which releases its wifi lock if it is
					// held.
					Intent watcherIntent=new Intent(context, Watcher.class);
					context.stopService(watcherIntent);
				} else if (wifi_state == WifiManager.WIFI_STATE_ENABLED) {
			        WifimaticActivity.setupalarm(context, 0,WifimaticActivity.TRY_FOR,true);
				}
				  
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo netinfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Only the fully disconnected state counts here; other unconnected states fail
				// both tests and do nothing.
				if (!netinfo.isConnected()
						&& netinfo.getDetailedState().equals(
								NetworkInfo.DetailedState.DISCONNECTED)) {
					  Log.d("wifimatic", "Disconnected, waiting before disabling");	
					  WifimaticActivity.setupalarm(context, 0,WifimaticActivity.TRY_FOR,true);
                      String prevssid=sp.getString("ssid", null);
                      // The stored SSID works as a connected flag, so the log line and
                      // notification appear once per disconnect even if the broadcast repeats.
                      if (prevssid!=null) {
					    SharedPreferences.Editor e=sp.edit();
					    e.remove("ssid");
					    e.apply();
					    WifimaticActivity.logconnection(context, "\u2716 DISCONNECTED");
						addnotify(context,"Wifi matic is running","Disconnected");
                      }
                      notifylist(context);
				} else if (netinfo.isConnected()) {
					WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
					WifiInfo info = manager.getConnectionInfo();
					String ssid=info.getSSID();
					// ignore placeholder ssid values
					if (ssid != null && !ssid.equals("0x") && !ssid.equals("<unknown ssid>")) {
					    WifimaticActivity.logconnection(context,"\u2714 CONNECTED to "+ ssid);
					    addnotify(context,"Wifi matic is running",ssid+" connection established");
					    SharedPreferences.Editor e=sp.edit();
					    e.putString("ssid", ssid);
					    e.apply();
					    Log.i("wifimatic", "Wifi is connected");
					    WifimaticActivity.cancelalarm(context);
					    notifylist(context);
					    Intent watcherIntent=new Intent(context, Watcher.class);
					    context.startService(watcherIntent);
					}
					else {
						  Log.i("wifimatic", "Got ssid "+ssid);
					}
				}

			}
		}
	}

	/**
	 * Sent as a local broadcast with "what"=UPDATE_STATE_LIST, so it stays inside this process.
	 */
	static void notifylist(Context context) {
		Intent i = new Intent(Intent.ACTION_MAIN).putExtra("what", WifimaticActivity.UPDATE_STATE_LIST);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	/**
	 * Asks the connectivity service for the live state of the wifi network, not the SSID saved in
	 * preferences.
	 */
	static boolean isWifiConnected(Context context) {
		if (connManager == null) {
			connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

  
    /**
     * Posts or replaces the single notification with id 100, but skips it when the description
     * equals the last one posted, kept under prevNotifyString; two "Disconnected" calls in a row
     * show only once.
     */
    private void addnotify(Context context,String contentTitle,String contentDesc) {
    	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	String prevNotifyString=sp.getString("prevNotifyString", "");
      	if (!contentDesc.equals(prevNotifyString)) {
    	Intent notificationIntent = new Intent(context, WifimaticActivity.class);
   	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
			notificationIntent, 0);

   	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
  	    Notification notification = builder.setContentIntent(contentIntent)
  	    	        .setSmallIcon(R.drawable.notify).setWhen(System.currentTimeMillis())
  	    	        .setContentTitle(contentTitle)
  	    	        .setContentText(contentDesc)
  	    	        .setStyle( new NotificationCompat.BigTextStyle()
  	    	        .bigText(contentDesc))
  	    	        .setTicker(contentDesc)
  	    	        .setAutoCancel(true)
  	    	        .setOngoing(true).build();
            		
   	    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
   	    notificationManager.notify(100, notification);
   	    SharedPreferences.Editor e=sp.edit();
   	    e.putString("prevNotifyString", contentDesc);
	    e.apply();
      	}
    }
	
}
