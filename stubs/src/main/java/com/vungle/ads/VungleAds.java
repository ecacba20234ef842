// Stand-in for the Vungle (Liftoff) Ads SDK entry point (com.vungle.ads.VungleAds): a plain
// ad service that initialises at once and hands out a bidding token. Not the real SDK.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.util.UUID;

public class VungleAds
{
	private static String appId;

	/** Reports success on the main thread, or an error when no app id is given. */
	public static void init(Context context, final String id, final InitializationListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (id == null || id.length() == 0)
				{
					listener.onError(new VungleError("missing app id"));
					return;
				}
				appId = id;
				listener.onSuccess();
			}
		});
	}

	public static String getSdkVersion()
	{
		return "7.1.0";
	}

	/** A token naming the app and this request; null before init. */
	public static String getBiddingToken(Context context)
	{
		if (appId == null)
			return null;
		String raw = appId + ":" + UUID.randomUUID();
		return Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP);
	}
}
