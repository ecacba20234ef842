// Stand-in for the Vungle SDK's full-screen ad (com.vungle.ads.InterstitialAd). play() reports
// start and impression, then the ad's end (closed) on the main thread; an ad plays once.
package com.vungle.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd extends BaseAd
{
	protected final AdConfig adConfig;

	public InterstitialAd(Context context, String placementId, AdConfig adConfig)
	{
		super(context, placementId);
		this.adConfig = adConfig;
	}

	public void setAdListener(BaseAdListener listener)
	{
		setListener(listener);
	}

	public void play(Activity activity)
	{
		if (!loaded)
		{
			if (listener != null)
				listener.onAdFailedToPlay(this, new VungleError("ad not loaded"));
			return;
		}
		loaded = false;
		if (listener != null)
		{
			listener.onAdStart(this);
			listener.onAdImpression(this);
		}
		handler.post(new Runnable()
		{
			public void run()
			{
				finishPlay();
			}
		});
	}

	protected void finishPlay()
	{
		if (listener != null)
			listener.onAdEnd(this);
	}
}
