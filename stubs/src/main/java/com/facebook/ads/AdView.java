// Stand-in for Meta Audience Network's AdView (com.facebook.ads): a banner loaded from a bid.
// loadAd answers on the main looper: loaded and an impression (an error when the placement or bid is empty);
// the banner shows a plain grey block.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad
{
	private final String placementId;
	private final AdSize size;
	private boolean destroyed;

	public AdView(Context context, String placementId, AdSize size)
	{
		super(context);
		this.placementId = placementId;
		this.size = size;
	}

	public String getPlacementId()
	{
		return placementId;
	}

	public boolean isAdInvalidated()
	{
		return destroyed;
	}

	public AdViewLoadConfigBuilder buildLoadAdConfig()
	{
		return new AdViewLoadConfigBuilder();
	}

	public void loadAd(final AdViewLoadConfig config)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (destroyed || config.listener == null)
					return;
				if (placementId == null || placementId.length() == 0 || config.bid == null || config.bid.length() == 0) {
					config.listener.onError(AdView.this, AdError.noFill());
					return;
				}
				setBackgroundColor(Color.LTGRAY);
				setMinimumHeight(Math.round(size.getHeight() * getResources().getDisplayMetrics().density));
				config.listener.onAdLoaded(AdView.this);
				config.listener.onLoggingImpression(AdView.this);
			}
		});
	}

	public void destroy()
	{
		destroyed = true;
	}

	public static class AdViewLoadConfig
	{
		AdListener listener;
		String bid;
	}

	public class AdViewLoadConfigBuilder
	{
		private final AdViewLoadConfig config = new AdViewLoadConfig();

		public AdViewLoadConfigBuilder withAdListener(AdListener listener)
		{
			config.listener = listener;
			return this;
		}

		public AdViewLoadConfigBuilder withBid(String bid)
		{
			config.bid = bid;
			return this;
		}

		public AdViewLoadConfig build()
		{
			return config;
		}
	}
}
