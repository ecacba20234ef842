// Stand-in for the Vungle SDK's shared ad callbacks (com.vungle.ads.BaseAdListener).
package com.vungle.ads;

public interface BaseAdListener
{
	void onAdLoaded(BaseAd ad);

	void onAdFailedToLoad(BaseAd ad, VungleError error);

	void onAdFailedToPlay(BaseAd ad, VungleError error);

	void onAdStart(BaseAd ad);

	void onAdImpression(BaseAd ad);

	void onAdLeftApplication(BaseAd ad);

	void onAdClicked(BaseAd ad);

	void onAdEnd(BaseAd ad);
}
