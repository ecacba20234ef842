// Stand-in for the MoPub SDK's MoPubInterstitial (com.mopub.mobileads).
// load reports loaded on the main looper (failed with NO_FILL when the ad unit id is empty); show reports shown,
// then dismissed SHOW_MILLIS later. A loaded ad shows once.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial
{
	public static final long SHOW_MILLIS = 1000;

	public interface InterstitialAdListener
	{
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialClicked(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private final String adUnitId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private String keywords;
	private boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener)
	{
		this.listener = listener;
	}

	public void setKeywords(String keywords)
	{
		this.keywords = keywords;
	}

	public void load()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (adUnitId == null || adUnitId.length() == 0) {
					if (listener != null)
						listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
					return;
				}
				ready = true;
				if (listener != null)
					listener.onInterstitialLoaded(MoPubInterstitial.this);
			}
		});
	}

	public boolean isReady()
	{
		return ready;
	}

	public boolean show()
	{
		if (!ready)
			return false;
		ready = false;
		// This stub displays nothing: shown is posted at once and dismissed follows SHOW_MILLIS
		// later, whereas the MoPub SDK opens a full-screen ad that the user closes.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onInterstitialShown(MoPubInterstitial.this);
			}
		});
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onInterstitialDismissed(MoPubInterstitial.this);
			}
		}, SHOW_MILLIS);
		return true;
	}
}
