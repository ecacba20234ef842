// Stand-in for the Vungle SDK's rewarded ad (com.vungle.ads.RewardedAd): a play that runs to its
// end rewards the user before reporting the end.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends InterstitialAd
{
	public RewardedAd(Context context, String placementId, AdConfig adConfig)
	{
		super(context, placementId, adConfig);
	}

	@Override
	protected void finishPlay()
	{
		if (listener instanceof RewardedAdListener)
			((RewardedAdListener) listener).onAdRewarded(this);
		super.finishPlay();
	}
}
