// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveFullscreenAdEventsListenerWithImpressionData (com.fyber.inneractive.sdk.external).
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullscreenAdEventsListenerWithImpressionData extends InneractiveFullscreenAdEventsListener
{
	void onAdImpression(InneractiveAdSpot spot, ImpressionData impressionData);
}
