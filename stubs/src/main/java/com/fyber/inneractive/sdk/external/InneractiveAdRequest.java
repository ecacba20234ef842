// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveAdRequest (com.fyber.inneractive.sdk.external): a request for one spot id.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest
{
	private final String spotId;

	public InneractiveAdRequest(String spotId)
	{
		this.spotId = spotId;
	}

	public String getSpotId()
	{
		return spotId;
	}
}
