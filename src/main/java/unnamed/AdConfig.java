package unnamed;

@Deprecated
public final class AdConfig {
	/**
	 * Marked deprecated. The value comes from an ads library constant.
	 */
	public static final String AD_UNIT_ID = com.google.android.gms.ads.d.a;

	/**
	 * The app's id with the ads service.
	 */
	public static final String appId = "ca-app-pub-0000000000000000~0000000000";
}
