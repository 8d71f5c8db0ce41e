/*
 * Drives the main screen of a Wi-Fi helper, a pager whose pages call back into oncreateconfig,
 * oncreatestate and oncreatehistory to wire toggles, a spinner and two lists to the default shared
 * preferences. Settings are saved as "activate", "wifilock" and "interval", and they schedule a
 * one-shot alarm to AReceiver or start and stop the Watcher service. The state and history lists
 * are found by view tag inside the pager and rebuilt from MatrixCursors on resume, after delays,
 * and when a local broadcast carrying what=UPDATE_STATE_LIST arrives while the activity is
 * resumed. The static helpers need only a Context, and logconnection keeps a newest-first history
 * of at most 100 entries as two parallel JSON arrays.
 */
package com.jalvelin.wifimatic;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class WifimaticActivity extends FragmentActivity implements ViewSwitcher.ViewFactory  {
	/**
	 * Values are in milliseconds: 1, 5, 10, 15 and 30 minutes, then 1, 2, 4 and 8 hours (60000 ms
	 * is one minute, 28800000 ms is eight hours).
	 */
	static public int[] intervals = new int[] {60000,300000,600000,900000,1800000,3600000,7200000,14400000,28800000};

	/**
	 * 120 seconds expressed in milliseconds.
	 */
	public static final int TRY_FOR = (120 * 1000);
	private SharedPreferences sp; //shared pref
	private ViewPager myPager; //pages
	private ToggleButton toggleButton1, toggleButton2;
	private Spinner spinner1;
	public TextSwitcher ts; //header
	private BroadcastReceiver mReceiver;
	private LocalBroadcastManager lb;

	/**
	 * Value of the "what" extra in a local broadcast that makes the resumed activity rebuild both
	 * lists.
	 */
	protected static final int UPDATE_STATE_LIST = 1000;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        MyPagerAdapter adapter = new MyPagerAdapter(this);

        myPager = (ViewPager) findViewById(R.id.mypager);
        myPager.setAdapter(adapter);
        // The same adapter object supplies the pages and receives the page-change callbacks.
        myPager.setOnPageChangeListener(adapter);
        myPager.setCurrentItem(0);

        ts = (TextSwitcher) findViewById(R.id.textSwitcher1);
        // The factory must be set before setText, because the switcher builds its child views
        // through makeView.
        ts.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);
        ts.setText(adapter.getPageTitle(0));

        // Schedules the alarm with action 1 about one second from now each time the activity is
        // created, whatever "activate" holds.
        setupalarm(this,1, ONE_S,true);

        //ADS FOR ADMOB
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
		AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // lb must be set here, before onResume registers the receiver with it.
        lb = LocalBroadcastManager.getInstance(getApplicationContext());

    }

    @Override
	protected void onResume() {
    	clearnotif(getApplicationContext());
    	IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_MAIN);
        // A fresh receiver is created on each resume and unregistered in onPause, so mReceiver
        // always refers to the one currently registered.
        mReceiver = new BroadcastReceiver() {
    		
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			int what = intent.getIntExtra("what",0);
				switch (what) {
					case UPDATE_STATE_LIST:
						updatestatelist();
						updatehistorylist();
						break;
					default:
						break;
				}
    		}
    		
    	};
    	lb.registerReceiver(mReceiver, intentFilter);
    	// Refreshes at once, since any broadcasts sent while the activity was paused were not
    	// received.
    	updatestatelist();
		updatehistorylist();
 
        
		super.onResume();
		
	}
	    

	@Override
	protected void onPause() {
		
		// Removes every notification this app has posted, both when the screen appears and when it
		// leaves.
		clearnotif(getApplicationContext());
		lb.unregisterReceiver(mReceiver);

		super.onPause();
	}
	

	private void clearnotif(Context context) {
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancelAll();
	}
	
	
    /**
     * Saves the checked state as "activate", then either schedules the alarm one second ahead or
     * cancels any pending alarm and stops Watcher.
     */
    private final class Tb1_click implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("activate", toggleButton1.isChecked());
			ed.apply();
			
			if (toggleButton1.isChecked()) { //alarm
				setupalarm(WifimaticActivity.this,1, ONE_S,true);
			}
			else {
				cancelalarm(WifimaticActivity.this);
				Intent watcherIntent = new Intent(WifimaticActivity.this,Watcher.class);
				stopService(watcherIntent);
			}
		}
	}

    /**
     * Watcher runs only while both toggles are checked; any other combination stops it.
     */
    private final class Tb2_click implements View.OnClickListener {


		@Override
		public void onClick(View view) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("wifilock", toggleButton2.isChecked());
			ed.apply();
			if ((toggleButton2.isChecked()) && (toggleButton1.isChecked())) {
				SharedPreferences.Editor e = sp.edit();
				// "count" is cleared before each start of Watcher from this toggle.
				e.remove("count"); //reset count
				e.apply();
				Intent watcherIntent = new Intent(WifimaticActivity.this,Watcher.class);
				startService(watcherIntent);
			}
			else {
				Intent watcherIntent = new Intent(WifimaticActivity.this,Watcher.class);
				stopService(watcherIntent);
			}
		}
	}
	
	
	//called at view configuration creation
	public void oncreateconfig(View v) {
		// Views are looked up inside the page view v, not the activity, so these fields stay null
		// until the configuration page has been created.
		toggleButton1 = (ToggleButton) v.findViewById(R.id.toggleButton1);
		toggleButton1.setOnClickListener(new Tb1_click());
		toggleButton1.setChecked(sp.getBoolean("activate",false));

		toggleButton2 = (ToggleButton) v.findViewById(R.id.toggleButton2);
		toggleButton2.setOnClickListener(new Tb2_click());
		toggleButton2.setChecked(sp.getBoolean("wifilock",false));

		spinner1 = (Spinner) v.findViewById(R.id.spinner1);
		// With no stored value, position 0 (the first entry) is selected.
		spinner1.setSelection(sp.getInt("interval", 0));
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences.Editor ed = sp.edit();
				ed.putInt("interval",position);
				ed.apply();
				// The alarm is rescheduled only when the pager is on index 2 and toggle 1 is
				// checked; otherwise the new position is only stored.
				if (myPager.getCurrentItem() == 2) { //page index 2
					if (toggleButton1.isChecked()) setupalarm(WifimaticActivity.this,1, ONE_S,true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});

	}

	/**
	 * Rebuilds both lists; it is posted with a delay so that later state changes are shown.
	 */
	private final class Run_updatestatelist implements Runnable {
		@Override
		public void run() {
			updatestatelist();
			updatehistorylist();
		}
	}
	
	//called at view state creation
	public void oncreatestate(View v) {
		ListView list = (ListView) v.findViewById(R.id.listView1);
		// The tag lets updatestatelist find this list through myPager.findViewWithTag; without it,
		// refreshes do nothing.
		list.setTag("statelist");
		updatestatelist();
		// A second refresh runs 3 s later to pick up connection details that were not yet
		// available.
		list.postDelayed(new Run_updatestatelist(), 3000);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only row 0, the Wi-Fi status row, reacts; returning true consumes the long
				// press, while other rows return false.
				if (position==0) {
					WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
					wm.setWifiEnabled(!wm.isWifiEnabled());
					// Enabling or disabling Wi-Fi completes asynchronously, so the list is
					// refreshed again 3 s later.
					view.postDelayed(new Run_updatestatelist(), 3000);
					return true;
				}
				else return false;
			}
		});
	}
	
	private void updatestatelist() {
		// Null when the state page is not currently created; the method then does nothing.
		ListView list = (ListView) myPager.findViewWithTag("statelist");
		if (list != null) {
			String [] from = { "name","value" };
			int [] to = { R.id.textViewlist1,R.id.textViewlist2};
			// CursorAdapter requires an "_id" column, which key fills as 0, 1, 2 and so on.
			String [] cn_status = new String [] { "_id", "name", "value" };
			MatrixCursor status = new MatrixCursor(cn_status);

			int key = 0;
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			if (wm.isWifiEnabled()) {
				WifiInfo wi = wm.getConnectionInfo();
				status.addRow(new Object[] {key++, "Wifi status (hold to toggle)", "Enabled"});

				status.addRow(new Object[] {key++, "SSID", wi.getSSID()});
				status.addRow(new Object[] {key++, "BSSID", wi.getBSSID()});
				int ip_ = wi.getIpAddress();
				// With no SSID, the address is forced to 0 and shows as 0.0.0.0.
				if (wi.getSSID()==null) ip_=0;
				// The int holds the first octet in its lowest byte; for example, 0x0101A8C0 gives
				// 192.168.1.1.
				String ip = String.format("%d.%d.%d.%d",(ip_&0xff),(ip_>>8&0xff),(ip_>>16&0xff),(ip_>>24&0xff));
				status.addRow(new Object[] {key++, "IP Address",ip});
				status.addRow(new Object[] {key++, "Link speed", wi.getLinkSpeed()+"Mbps"});
				status.addRow(new Object[] {key++, "Signal Strength", wi.getRssi()+" dBm"});
				status.addRow(new Object[] {key++, "MAC Address", wi.getMacAddress() });

			}
			else {
				status.addRow(new Object[] {key++, "Wifi status (hold to toggle)", "Disabled"});
			}

			SimpleCursorAdapter sca = new SimpleCursorAdapter(WifimaticActivity.this,R.layout.listitem,status,from,to);
			list.setAdapter(sca);
		}
	}
	
	private void updatehistorylist() {
		// Returns null until oncreatehistory has tagged the history list.
		ListView list = (ListView) myPager.findViewWithTag("historylist");
		if (list != null) {
			String [] from = { "name","value" };
			int [] to = { R.id.textViewlist1,R.id.textViewlist2};
			String [] cn_status = new String [] { "_id", "name", "value" };
			MatrixCursor status = new MatrixCursor(cn_status);

			int key = 0;
			try {
				// A missing preference gives "", which fails to parse and leads to a single
				// "Empty" row. The same catch runs if contimes is shorter than contime, after the
				// rows already added.
				JSONArray contime = new JSONArray(sp.getString("contime",""));
				JSONArray contimes = new JSONArray(sp.getString("contimes",""));
				for (int i=0;i<contime.length();i++) {
					try {
						// Each row shows the stored action text as the name and its timestamp as
						// the value.
						status.addRow(new Object[]{key++, contimes.get(i), totimestring((Long) contime.get(i))});
					}
					catch (ClassCastException e) { //stored time may be an Integer
						// Small stored numbers come back as Integer and are widened to long here.
						status.addRow(new Object[] {key++, contimes.get(i), totimestring((Integer)contime.get(i)) });
					}
				}
			} catch (JSONException e) {
				status.addRow(new Object[] {key++, "Empty", "" });
			}

			SimpleCursorAdapter sca = new SimpleCursorAdapter(WifimaticActivity.this,R.layout.listitem,status,from,to);
			list.setAdapter(sca);
		}
	}


	/**
	 * Compares the day of month, month and year of the timestamp with the current time in the
	 * default time zone to choose between the two formats.
	 */
	static String totimestring(long waktu) {
		Date ts = new Date(waktu);
		Date now = new Date();
		String s;
		// If it is from today, only the time is shown; otherwise the full date is shown.
		if (now.getDate()== ts.getDate() && now.getMonth() == ts.getMonth() && now.getYear() == ts.getYear()) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			s = sdf.format(ts);
		}
		else {
			SimpleDateFormat sdf = new SimpleDateFormat("d MMM y HH:mm:ss");
			s = sdf.format(ts);
		}
		return s;
	}
	
	
	
	/**
	 * The PendingIntent matches the one from setupalarm by request code and AReceiver target;
	 * extras are ignored when matching, so this cancels the alarm whatever action it carried.
	 */
	static public void cancelalarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(context,AReceiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(context,1234567,intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );
		am.cancel(pintent);
		
	}
	
	
	/**
	 * Stores value as the "action" extra and fires delta ms from now, waking the device only when
	 * rtc is true; reusing request code 1234567 replaces any pending alarm. Example: (ctx, 1,
	 * ONE_S, true) wakes the device about 1000 ms later.
	 */
	static void setupalarm(Context context,int value,long delta, boolean rtc) {
		Intent myIntent = new Intent(context,AReceiver.class);
		myIntent.putExtra("action", value);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1234567, myIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT  );
		AlarmManager myAlarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		
		myAlarmManager.set(rtc ? AlarmManager.RTC_WAKEUP :AlarmManager.RTC, System.currentTimeMillis() + delta, pendingIntent);
	}
	
	/**
	 * One second in milliseconds, used as the alarm delay.
	 */
	public static final int ONE_S = 1000;
	@Override
	public View makeView() {
		TextView t = new TextView(this);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextColor(Color.parseColor("#32CD32"));
		t.setPadding(10, 10, 10, 10);
		t.setTextSize(15.0f);		
		return t;
	}
	public void oncreatehistory(View v) {
		ListView list = (ListView) v.findViewById(R.id.listView1);
		// The tag lets updatehistorylist find this list through the pager.
		list.setTag("historylist");
		updatehistorylist();
	}



	
	/**
	 * Puts the action with the current time first, unless it equals the last action logged, then
	 * copies the stored entries after it, keeps at most the first 100 and writes both arrays back.
	 * Example: with 100 stored entries and a new action, the oldest entry is dropped.
	 */
	static void logconnection(Context context,String action) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		String prevLogString = sp.getString("prevLogString", "");
		
		JSONArray contime = new JSONArray();
		JSONArray contimes = new JSONArray();
		// If parsing fails, for instance on first use, both arrays stay empty, and contimes is not
		// parsed when contime fails.
		try {
			contime = new JSONArray(sp.getString("contime", ""));
			contimes = new JSONArray(sp.getString("contimes",""));
		} catch (JSONException e) {
		}
		
		ArrayList<Long> contime_a = new ArrayList<Long>();
		ArrayList<String> contimes_a = new ArrayList<String>();
		//newest entry first, then the stored ones
		if (!action.equals(prevLogString)) {
			contime_a.add(System.currentTimeMillis());
			contimes_a.add(action);
		}
		// When the two arrays differ in length, all stored history is discarded and only the new
		// entry (if any) remains.
		if (contime.length() == contimes.length()) {
			
			for (int t = 0; t < contime.length(); t++) {
				try {
					contime_a.add((Long) contime.get(t));
					contimes_a.add((String) contimes.get(t));
				} catch (JSONException e) {
					break;
				}
			}
		}
		// Because the newest entry comes first, the first 100 elements are the most recent ones.
		contime = new JSONArray(contime_a.subList(0,
				(contime_a.size() < 100) ? contime_a.size() : 100));

		contimes = new JSONArray(contimes_a.subList(0,
				(contimes_a.size() < 100) ? contimes_a.size() : 100));
		SharedPreferences.Editor e = sp.edit();
		e.putString("contime",contime.toString());
		e.putString("contimes",contimes.toString());
		// prevLogString is updated even when no new entry was added.
		e.putString("prevLogString",action);
		e.apply();

	}
}
