// Stand-in for the Vungle SDK's banner (com.vungle.ads.BannerAd): once loaded, its view is a
// plain coloured box of the banner's size.
package com.vungle.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class BannerAd extends BaseAd
{
	private final BannerAdSize size;
	private View bannerView;

	public BannerAd(Context context, String placementId, BannerAdSize size)
	{
		super(context, placementId);
		this.size = size;
	}

	public void setAdListener(BaseAdListener listener)
	{
		setListener(listener);
	}

	/** Null until the ad has loaded. */
	public View getBannerView()
	{
		if (!loaded)
			return null;
		if (bannerView == null)
		{
			float density = context.getResources().getDisplayMetrics().density;
			bannerView = new View(context);
			bannerView.setBackgroundColor(Color.rgb(0, 120, 200));
			bannerView.setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
			if (listener != null)
				listener.onAdImpression(this);
		}
		return bannerView;
	}

	public void finishAd()
	{
		loaded = false;
		bannerView = null;
	}
}
