package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's request (Google Mobile Ads), which this build can't have: it
 * carries nothing, as no ad is ever loaded here.
 */
public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
