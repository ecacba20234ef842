package tracking;

import android.util.Log;

/**
 * Ad tracking switches shared by the bundled ad code: whether the user limits ad tracking, and
 * the debug tracking mode (test behaviour of the ad screens), with a debug log. This build has no
 * opt-out source of its own and ships without the debug mode, so both answer false.
 */
public final class AdTrackingHelper
{
	private static final String TAG = "AdTrackingHelper";
	private static final boolean limitAdTracking = false;
	private static final boolean debugTracking = false;

	private AdTrackingHelper() {}

	public static boolean isLimitAdTrackingEnabled() {
		return limitAdTracking;
	}

	public static boolean isAdTrackingLimited() {
		return limitAdTracking;
	}

	public static boolean isEnabled() {
		return debugTracking;
	}

	public static boolean tryTrack() {
		return debugTracking;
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
