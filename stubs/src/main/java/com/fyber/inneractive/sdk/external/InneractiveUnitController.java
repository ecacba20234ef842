// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveUnitController (com.fyber.inneractive.sdk.external): base of the units that show a spot's ad.
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController
{
	public static class AdDisplayError extends Exception
	{
		public AdDisplayError(String message)
		{
			super(message);
		}
	}

	InneractiveAdSpot spot;

	public InneractiveAdSpot getAdSpot()
	{
		return spot;
	}
}
