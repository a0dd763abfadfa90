/*
 * Stand-in for the ads library (not served here): an interstitial that counts as loaded after
 * loadAd and, shown, closes at once and tells its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private a listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Sets the listener.
	 */
	public void a(a listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	/**
	 * Whether an ad is loaded.
	 */
	public boolean a() {
		return loaded;
	}

	/**
	 * Shows the ad, which closes at once.
	 */
	public void b() {
		loaded = false;
		listener.a();
	}
}
