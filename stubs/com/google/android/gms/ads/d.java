/*
 * Stand-in for the ads library (not served here): holds the ad unit id constant.
 */
package com.google.android.gms.ads;

public final class d {
	public static final String a = "ca-app-pub-0000000000000000/0000000000";
}
