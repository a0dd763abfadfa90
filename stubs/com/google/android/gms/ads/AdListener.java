/*
 * Stand-in for the ads library (not served here): the listener base class of an interstitial.
 */
package com.google.android.gms.ads;

public class AdListener {
	public void onAdClosed() {
	}
}
