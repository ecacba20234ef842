// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveFullscreenAdEventsListener (com.fyber.inneractive.sdk.external).
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullscreenAdEventsListener
{
	void onAdImpression(InneractiveAdSpot spot);
	void onAdClicked(InneractiveAdSpot spot);
	void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);
	void onAdWillOpenExternalApp(InneractiveAdSpot spot);
	void onAdEnteredErrorState(InneractiveAdSpot spot, InneractiveUnitController.AdDisplayError error);
	void onAdDismissed(InneractiveAdSpot spot);
}
