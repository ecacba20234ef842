/*
 * Callbacks an app implements to follow an MWXInterstitial through loading, load failure, showing,
 * being shown, clicks and dismissal.
 */
package com.cyreno.mwx2;

public interface MWXInterstitialListener
{
	void onInterstitialLoaded(MWXInterstitial interstitial);

	void onInterstitialFailed(MWXInterstitial interstitial);

	void onInterstitialShow(MWXInterstitial interstitial);

	void onInterstitialShown(MWXInterstitial interstitial);

	void onInterstitialClicked(MWXInterstitial interstitial);

	void onInterstitialDismissed(MWXInterstitial interstitial);
}
