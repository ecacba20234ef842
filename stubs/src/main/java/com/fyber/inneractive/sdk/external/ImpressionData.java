// Stand-in for Digital Turbine (Fyber) Marketplace's ImpressionData (com.fyber.inneractive.sdk.external): facts of one shown ad.
// The stand-in knows no price (0) and no advertiser.
package com.fyber.inneractive.sdk.external;

import java.util.UUID;

public class ImpressionData
{
	public static class Pricing
	{
		private final double value;

		public Pricing(double value)
		{
			this.value = value;
		}

		public double getValue()
		{
			return value;
		}
	}

	private final String creativeId = UUID.randomUUID().toString();
	private final Pricing pricing = new Pricing(0);

	public String getDemandSource()
	{
		return "fyber";
	}

	public String getAdvertiserDomain()
	{
		return null;
	}

	public String getCreativeId()
	{
		return creativeId;
	}

	public Pricing getPricing()
	{
		return pricing;
	}
}
