/*
 * Supplies the four pages of the main screen's ViewPager and follows page changes for the activity
 * passed in. Each page is inflated from a layout when the pager asks for it and handed to a
 * matching setup method on the activity; the last page is filled with the package's version
 * instead. The inflated view itself is returned as the page's key object, which is why view
 * identity decides ownership and removal. On each page selection the activity's ts text view shows
 * that page's title.
 */
package com.jalvelin.wifimatic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private WifimaticActivity mainv;
    public MyPagerAdapter(WifimaticActivity mainviewclass) {
    	mainv=mainviewclass;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


 @Override
     public Object instantiateItem(ViewGroup container, int position) {
		
		LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Positions 0 and 1 both use the state layout; they differ only in which activity method
		// fills them afterward.
		int tabview=0;
		 if (position==0) tabview=R.layout.state;
		 if (position==1) tabview=R.layout.state;
		 if (position==2) tabview=R.layout.config;
		 if (position==3) tabview=R.layout.about;
		 View view=inflater.inflate(tabview, null);
		 container.addView(view,0);
		 if (position==0) mainv.oncreatestate(view);
		 if (position==1) mainv.oncreatehistory(view);
		 if (position==2) mainv.oncreateconfig(view);
		 if (position==3) {
			 String versionName="";
			 int versionCode=0;
			 // If the package lookup fails, the text shows an empty version name and code 0.
			 try {
				 PackageInfo pinfo;
				 pinfo = mainv.getPackageManager().getPackageInfo(mainv.getPackageName(), 0);
				 versionName = pinfo.versionName;
				 versionCode = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			 TextView tv=(TextView) view.findViewById(R.id.textView2abt);
			 tv.setText("Wifi Matic version "+versionName+" ("+versionCode+")");
		 }
		 
		return view;
	 }
	
	 @Override
	public CharSequence getPageTitle(int position) {
		 // Arrow characters show in which directions more pages lie; positions outside 0 to 3 fall
		 // back to the default title.
		 return (position==0 ? "WIFI STATE \u25b6" : position==1 ? "\u25c0 CONNECTION HISTORY \u25b6": position==2 ? "\u25c0 CONFIGURATION \u25b6": position==3 ? "\u25c0 ABOUT" : super.getPageTitle(position));
	}
	    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageSelected(int pagenumber) {
			mainv.ts.setText(getPageTitle(pagenumber));
		}


}
