package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;

import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

/**
 * Process-wide settings of the exchange client, and its session start.
 */
public class MWXSettings
{
	/**
	 * The exchange's ad address. When set, every ad request goes here instead of to the host its
	 * ad object was given (a test or staging exchange).
	 */
	public static String serverUrl;

	public static String countryISOCode;
	public static String mwid;
	public static String tcfString;
	public static String addConsentString;
	public static Context context;

	/** Whether ad requests may carry the device location, and to how many decimal places. */
	private static boolean locationEnabled = true;
	private static int locationPrecision = 6;

	public static String getSDKVersion()
	{
		return "2.1.0";
	}

	/**
	 * Starts the session the contextual fields are measured in: its start time, the context and the
	 * user agent requests carry. Each ad object is given the exchange host itself.
	 */
	public static void startSession(Activity activity, String host)
	{
		context = activity.getApplicationContext();
		MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
		RequestData.setUserAgent(activity);
	}

	public static boolean getLocationSetting()
	{
		return locationEnabled;
	}

	public static int getLocationPrecision()
	{
		return locationPrecision;
	}
}
