package unnamed;

@Deprecated
public final class AdConfig {
	/**
	 * Marked deprecated. The value comes from an ads library constant.
	 */
	public static final String AD_UNIT_ID = com.google.android.gms.ads.d.a;
}
