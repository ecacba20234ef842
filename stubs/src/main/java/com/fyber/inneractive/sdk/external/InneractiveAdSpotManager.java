// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveAdSpotManager (com.fyber.inneractive.sdk.external): makes ad spots.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdSpotManager
{
	private static final InneractiveAdSpotManager manager = new InneractiveAdSpotManager();

	public static InneractiveAdSpotManager get()
	{
		return manager;
	}

	public InneractiveAdSpot createSpot()
	{
		return new InneractiveAdSpot();
	}
}
