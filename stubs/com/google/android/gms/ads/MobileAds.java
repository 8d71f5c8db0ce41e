// Stand-in for the ad SDK's MobileAds: the real ad service is not part of this app. It does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
	}
}
