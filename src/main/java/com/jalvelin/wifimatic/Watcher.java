/*
 * Background service that, while the "wifilock" preference is on, holds a high-performance wifi
 * lock as long as wifi is enabled and releases it when destroyed. Each start reads the preference
 * again and stops the service if it is off. Acquisitions are counted in preferences, and after
 * enough of them the preference is switched off so the user must turn it on again.
 */
package com.jalvelin.wifimatic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class Watcher extends Service {
	private WifiManager wm = null;
	private static final String LOCK ="wifimatic";
    private WifiManager.WifiLock wifilock;
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	 
	@Override
	public void onCreate() {
	super.onCreate();
    // Runs the same preference and lock check on creation, with no intent.
    onStartCommand(null,0,0);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 		boolean fulllock= sp.getBoolean("wifilock", false);
		
	if (!fulllock) {
		stopSelf();
		return 0;
	}
	if (wm == null)	wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	if (wifilock == null) wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK);

	// Not reference counted, so one release frees the lock however many times acquire ran.
	wifilock.setReferenceCounted(false);
	
   if (wm.isWifiEnabled() && !wifilock.isHeld()) {
	    wifilock.acquire();
	    Log.d("wifimatic", "lock acquiring");
	    Toast.makeText(this, "Wifimatic fix applied", Toast.LENGTH_SHORT).show();
	    
	    int count = sp.getInt("count",0);
	    SharedPreferences.Editor e=sp.edit();  
        e.putInt("count",count+1);
	    // Compares the count from before this increment: the 17th acquisition reads 16, stores 17
	    // and turns the option off.
	    if (count>15) {
	    	Toast.makeText(this, "Please re-enable wifi fix option in wifimatic", Toast.LENGTH_LONG).show();
	    	e.putBoolean("wifilock",false);
	    }
        e.apply();

	}
	// The system restarts the service if it is killed.
	return START_STICKY;
	
	}
	
	@Override
	public void onDestroy() {
		if (wifilock!=null)	if (wifilock.isHeld()) {
         Log.d("wifimatic", "lock releasing");
         wifilock.release();
		 Toast.makeText(this, "Wifimatic fix stopped", Toast.LENGTH_SHORT).show();
		}
		super.onDestroy();
	  }
	 
}
