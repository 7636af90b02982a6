package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad network's interstitial (Google Mobile Ads), which this build can't have:
 * no ad ever loads, so isLoaded is always false and show does nothing.
 */
public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		// Fixed false, unlike a real loaded ad.
		return false;
	}

	public void show() {
	}
}
