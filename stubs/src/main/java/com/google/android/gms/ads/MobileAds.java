// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): SDK start and app-wide settings.
// Nothing is fetched: initialization completes on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
	private static boolean appMuted;

	public static void initialize(Context context, final OnInitializationCompleteListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onInitializationComplete(new InitializationStatus());
			}
		});
	}

	public static VersionInfo getVersion()
	{
		return new VersionInfo(0, 0, 1);
	}

	public static void setAppMuted(boolean muted)
	{
		appMuted = muted;
	}

	public static boolean isAppMuted()
	{
		return appMuted;
	}
}
