/*
 * Stand-in for the ads library (not served here): ads are a service this project does not rebuild.
 * It serves no ads and starts nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	public static void initialize(Context context, String appId) {
	}
}
