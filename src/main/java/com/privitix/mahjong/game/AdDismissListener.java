package com.privitix.mahjong.game;

class AdDismissListener extends com.google.android.gms.ads.a {
	AdDismissListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Reloads the interstitial, then returns to layout selection.
	 */
	@Override
	public void a() {
		activity.loadInterstitial();
		activity.showLayoutSelect(MainActivity.getLayoutIndex());
	}

	final MainActivity activity;

}
