/*
 * Stand-in for the ads library (not served here): an interstitial that counts as loaded after
 * loadAd and, shown, closes at once and tells its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Shows the ad, which closes at once.
	 */
	public void show() {
		loaded = false;
		listener.onAdClosed();
	}
}
