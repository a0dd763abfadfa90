/*
 * Stand-in for the ads library (not served here): the banner size that the callers name.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();
}
