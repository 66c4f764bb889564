/*
 * Holds shared timing values, retry delays, percentage steps and a host string used across the ad
 * network code.
 */
package p.haeg.adnetwork;

@SuppressWarnings("WeakerAccess")
public class AdConstants {

	public static final Integer TIMEOUT_MS = 4000;
	/**
	 * Derived as six times TIMEOUT_MS, so 4000 * 6 = 24000 ms.
	 */
	public static final Integer TIMEOUT_LIMIT_MS = TIMEOUT_MS * 6;
	/**
	 * Built once at class load by reversing the literal, so the field holds the host name with its
	 * characters in reverse order.
	 */
	public static final String STORE_HOST_REVERSED = new StringBuilder(
			"play.google.com")
			.reverse().toString();

	public static final int[] RETRY_DELAYS_MS = new int[]{100, 200, 500, 1000, 2000};
	public static final int[] THRESHOLD_PERCENTS = new int[]{0, 10, 10, 20, 30, 50, 75, 100};

	public static final Long CACHE_DURATION_MS = 2000L;
}
