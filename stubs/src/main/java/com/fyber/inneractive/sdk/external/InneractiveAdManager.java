// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveAdManager (com.fyber.inneractive.sdk.external): SDK start and settings.
// initialize answers on the main looper: SUCCESSFULLY, or INVALID_APP_ID when no app id is given.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveAdManager
{
	static boolean muteVideo, secureConnections, gdprConsent;
	static String gdprConsentString, usPrivacyString;

	public static void initialize(Context context, final String appId, final OnFyberMarketplaceInitializedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onFyberMarketplaceInitialized((appId == null || appId.length() == 0)
						? OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID
						: OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
			}
		});
	}

	public static String getVersion()
	{
		return "0.0.1-standin";
	}

	public static void useSecureConnections(boolean on) { secureConnections = on; }
	public static void setGdprConsent(boolean consent) { gdprConsent = consent; }
	public static void setGdprConsentString(String s) { gdprConsentString = s; }
	public static void setUSPrivacyString(String s) { usPrivacyString = s; }
	public static void setMuteVideo(boolean mute) { muteVideo = mute; }
}
