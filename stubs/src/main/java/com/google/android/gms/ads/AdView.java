// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads): a banner.
// A load reports loaded (or no fill when no ad unit id is set) on the main looper; the banner shows a plain grey block.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private OnPaidEventListener paidListener;
	private ResponseInfo responseInfo;
	private boolean destroyed;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdSize(AdSize size)
	{
		adSize = size;
	}

	public AdSize getAdSize()
	{
		return adSize;
	}

	public void setAdUnitId(String id)
	{
		adUnitId = id;
	}

	public String getAdUnitId()
	{
		return adUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		adListener = listener;
	}

	public void setOnPaidEventListener(OnPaidEventListener listener)
	{
		paidListener = listener;
	}

	public ResponseInfo getResponseInfo()
	{
		return responseInfo;
	}

	/**
	 * The request is ignored and nothing is fetched in this stub: any set ad unit id loads as a
	 * grey block with a zero-USD paid event, unlike Google Mobile Ads, which requests a creative.
	 */
	public void loadAd(AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (destroyed)
					return;
				if (adUnitId == null || adUnitId.length() == 0) {
					if (adListener != null)
						adListener.onAdFailedToLoad(LoadAdError.noFill());
					return;
				}
				responseInfo = new ResponseInfo();
				setBackgroundColor(Color.LTGRAY);
				if (adSize != null)
					setMinimumHeight(adSize.getHeightInPixels(getContext()));
				if (adListener != null)
					adListener.onAdLoaded();
				if (paidListener != null)
					paidListener.onPaidEvent(new AdValue(AdValue.PrecisionType.UNKNOWN, "USD", 0));
			}
		});
	}

	public void destroy()
	{
		destroyed = true;
		adListener = null;
		paidListener = null;
	}
}
