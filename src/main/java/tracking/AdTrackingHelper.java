package tracking;

import android.util.Log;

/**
 * Ad tracking state shared by the bundled ad code: whether the user allows ad tracking, and a
 * debug log. This build has no opt-out source of its own, so tracking is allowed.
 */
public final class AdTrackingHelper
{
	private static final String TAG = "AdTrackingHelper";
	private static final boolean limitAdTracking = false;

	private AdTrackingHelper() {}

	public static boolean isLimitAdTrackingEnabled() {
		return limitAdTracking;
	}

	public static boolean isAdTrackingLimited() {
		return limitAdTracking;
	}

	public static boolean isEnabled() {
		return !limitAdTracking;
	}

	public static boolean tryTrack() {
		return !limitAdTracking;
	}

	public static void log() {
		Log.d(TAG, "ad event");
	}

	public static void logDebug() {
		Log.d(TAG, "ad debug event");
	}

	public static void logException() {
		Log.w(TAG, "ad exception", new Throwable());
	}
}
