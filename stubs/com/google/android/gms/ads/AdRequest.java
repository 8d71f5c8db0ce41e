// Stand-in for the ad SDK's AdRequest: the real ad service is not part of this app. It holds nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
