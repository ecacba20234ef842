// Stand-in for the Unity Ads SDK entry point (com.unity3d.ads.UnityAds): a plain ad service that
// initialises on the main thread and then hands out a bidding token. Not the real SDK.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class UnityAds
{
	public enum UnityAdsInitializationError
	{
		INTERNAL_ERROR,
		INVALID_ARGUMENT,
		AD_BLOCKER_DETECTED
	}

	private static String gameId;

	public static void initialize(Activity activity, final String id, boolean testMode, final IUnityAdsInitializationListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (id == null || id.length() == 0)
				{
					if (listener != null)
						listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "missing game id");
					return;
				}
				gameId = id;
				if (listener != null)
					listener.onInitializationComplete();
			}
		});
	}

	/** Null before initialisation. */
	public static String getToken()
	{
		return gameId == null ? null : gameId + "-" + UUID.randomUUID();
	}

	public static String getVersion()
	{
		return "4.9.2";
	}
}
