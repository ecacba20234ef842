// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveFullScreenAdRewardedListener (com.fyber.inneractive.sdk.external).
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener
{
	void onAdRewarded(InneractiveAdSpot spot);
}
