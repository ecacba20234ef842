// Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads): events of a shown full-screen ad.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
	public void onAdShowedFullScreenContent() {}

	public void onAdFailedToShowFullScreenContent(AdError adError) {}

	public void onAdClicked() {}

	public void onAdDismissedFullScreenContent() {}
}
