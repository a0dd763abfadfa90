/*
 * When an interstitial ad closes, loads the next interstitial and reopens level selection for the
 * current layout.
 */
package com.privitix.mahjong.game;

class AdDismissListener extends com.google.android.gms.ads.AdListener {
	AdDismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdClosed() {
		activity.loadInterstitial();
		activity.showLayoutSelect(MainActivity.getLayoutIndex());
	}

	final MainActivity activity;

}
