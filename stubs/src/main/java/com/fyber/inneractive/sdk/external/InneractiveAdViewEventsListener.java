// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveAdViewEventsListener (com.fyber.inneractive.sdk.external): banner events.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdViewEventsListener
{
	void onAdImpression(InneractiveAdSpot spot);
	void onAdClicked(InneractiveAdSpot spot);
	void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);
	void onAdWillOpenExternalApp(InneractiveAdSpot spot);
	void onAdEnteredErrorState(InneractiveAdSpot spot, InneractiveUnitController.AdDisplayError error);
	void onAdExpanded(InneractiveAdSpot spot);
	void onAdResized(InneractiveAdSpot spot);
	void onAdCollapsed(InneractiveAdSpot spot);
}
