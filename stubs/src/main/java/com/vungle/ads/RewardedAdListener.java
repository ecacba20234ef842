// Stand-in for the Vungle SDK's rewarded callbacks (com.vungle.ads.RewardedAdListener).
package com.vungle.ads;

public interface RewardedAdListener extends BaseAdListener
{
	void onAdRewarded(BaseAd ad);
}
