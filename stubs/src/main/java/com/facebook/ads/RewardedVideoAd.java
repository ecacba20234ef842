// Stand-in for Meta Audience Network's RewardedVideoAd (com.facebook.ads): a rewarded video loaded from a bid.
// loadAd reports loaded on the main looper (an error when the placement or bid is empty); show reports the
// impression, then SHOW_MILLIS later the completed video (the reward) and the close. Each ad shows once.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad
{
	public static final long SHOW_MILLIS = 1000;

	private final String placementId;
	private RewardedVideoAdListener listener;
	private boolean loaded, shown, destroyed;

	public RewardedVideoAd(Context context, String placementId)
	{
		this.placementId = placementId;
	}

	public String getPlacementId()
	{
		return placementId;
	}

	public RewardedVideoLoadAdConfigBuilder buildLoadAdConfig()
	{
		return new RewardedVideoLoadAdConfigBuilder();
	}

	/**
	 * Nothing is fetched in this stub: the load fails only on an empty placement or bid.
	 */
	public void loadAd(final RewardedVideoLoadAdConfig config)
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
					listener.onError(RewardedVideoAd.this, AdError.noFill());
					return;
				}
				loaded = true;
				listener.onAdLoaded(RewardedVideoAd.this);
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
	 * No video appears in this stub: show only posts the impression and, SHOW_MILLIS later, the
	 * completion and close callbacks, unlike Audience Network, which opens a full-screen player.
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
				if (listener != null)
					listener.onLoggingImpression(RewardedVideoAd.this);
			}
		});
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener == null)
					return;
				listener.onRewardedVideoCompleted();
				listener.onRewardedVideoClosed();
			}
		}, SHOW_MILLIS);
		return true;
	}

	public void destroy()
	{
		destroyed = true;
	}

	public static class RewardedVideoLoadAdConfig
	{
		RewardedVideoAdListener listener;
		String bid;
	}

	public class RewardedVideoLoadAdConfigBuilder
	{
		private final RewardedVideoLoadAdConfig config = new RewardedVideoLoadAdConfig();

		public RewardedVideoLoadAdConfigBuilder withAdListener(RewardedVideoAdListener listener)
		{
			config.listener = listener;
			return this;
		}

		public RewardedVideoLoadAdConfigBuilder withBid(String bid)
		{
			config.bid = bid;
			return this;
		}

		public RewardedVideoLoadAdConfig build()
		{
			return config;
		}
	}
}
