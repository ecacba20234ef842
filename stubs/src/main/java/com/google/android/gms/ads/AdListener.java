// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): banner events.
// A failed load is reported to both forms of onAdFailedToLoad that the project's code overrides.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded() {}

	public void onAdFailedToLoad(LoadAdError error)
	{
		onAdFailedToLoad(error.getCode());
	}

	public void onAdFailedToLoad(int errorCode) {}

	public void onAdOpened() {}

	public void onAdClicked() {}

	public void onAdClosed() {}
}
