// Stand-in for Meta Audience Network's InterstitialAd (com.facebook.ads): a full-screen ad loaded from a bid.
// loadAd reports loaded on the main looper (an error when the placement or bid is empty); show reports displayed
// and the impression, then dismissed SHOW_MILLIS later. Each ad shows once.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad
{
	public static final long SHOW_MILLIS = 1000;

	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded, shown, destroyed;

	public InterstitialAd(Context context, String placementId)
	{
		this.placementId = placementId;
	}

	public String getPlacementId()
	{
		return placementId;
	}

	public InterstitialLoadAdConfigBuilder buildLoadAdConfig()
	{
		return new InterstitialLoadAdConfigBuilder();
	}

	/**
	 * No request is made; any non-empty placement and bid load.
	 */
	public void loadAd(final InterstitialLoadAdConfig config)
	{
		listener = config.listener;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (destroyed || listener == null)
					return;
				if (placementId == null || placementId.length() == 0 || config.bid == null || config.bid.length() == 0) {
					listener.onError(InterstitialAd.this, AdError.noFill());
					return;
				}
				loaded = true;
				listener.onAdLoaded(InterstitialAd.this);
			}
		});
	}

	public boolean isAdLoaded()
	{
		return loaded && !shown && !destroyed;
	}

	public boolean isAdInvalidated()
	{
		return destroyed || shown;
	}

	/**
	 * Nothing is drawn here, and dismissal comes SHOW_MILLIS later on a timer; Audience Network
	 * opens a full-screen activity and reports dismissal only when the user closes it.
	 */
	public boolean show()
	{
		if (!isAdLoaded())
			return false;
		shown = true;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener == null)
					return;
				listener.onInterstitialDisplayed(InterstitialAd.this);
				listener.onLoggingImpression(InterstitialAd.this);
			}
		});
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onInterstitialDismissed(InterstitialAd.this);
			}
		}, SHOW_MILLIS);
		return true;
	}

	public void destroy()
	{
		destroyed = true;
	}

	public static class InterstitialLoadAdConfig
	{
		InterstitialAdListener listener;
		String bid;
	}

	public class InterstitialLoadAdConfigBuilder
	{
		private final InterstitialLoadAdConfig config = new InterstitialLoadAdConfig();

		public InterstitialLoadAdConfigBuilder withAdListener(InterstitialAdListener listener)
		{
			config.listener = listener;
			return this;
		}

		public InterstitialLoadAdConfigBuilder withBid(String bid)
		{
			config.bid = bid;
			return this;
		}

		public InterstitialLoadAdConfig build()
		{
			return config;
		}
	}
}
